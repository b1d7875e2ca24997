package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.UserParcelable;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

/**
 * Grid of persons: each cell shows the person's avatar and nickname, with a Facebook badge for a
 * Facebook user. GenericPersonsGridContainer removes the peers that leave the grid.
 */
public class PersonsGridAdapter extends BaseAdapter
{
	public static final String MODULE_NAME = "adptr_persons_grid";

	private Context mContext;
	private ArrayList<UserParcelable> marPersons;

	public PersonsGridAdapter(Context context, ArrayList<UserParcelable> arPersons)
	{
		mContext = context;
		marPersons = arPersons;
	}

	/**
	 * @return The position of the person whose user id is strPeerUserId, or -1 when none is.
	 */
	public int indexOfPeer(String strPeerUserId)
	{
		int nCount = marPersons.size();
		for (int i = 0; i < nCount; i++)
		{
			if (TextUtils.equals(marPersons.get(i).getUserId(), strPeerUserId))
				return i;
		}
		return -1;
	}

	public void removeItem(int nPosition)
	{
		marPersons.remove(nPosition);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return marPersons.size();
	}

	@Override
	public Object getItem(int nPosition)
	{
		return marPersons.get(nPosition);
	}

	@Override
	public long getItemId(int nPosition)
	{
		return nPosition;
	}

	@Override
	public View getView(int nPosition, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.nui_include_user_icon_item, null);
		}

		UserParcelable person = marPersons.get(nPosition);

		RemoteImageView rivPerson = (RemoteImageView)view.findViewById(R.id.img_person);
		rivPerson.setImageUrl(R.drawable.some_user, person.getUrlAvatar(), "usr_");

		TextView labelUserName = (TextView)view.findViewById(R.id.label_user_name);
		labelUserName.setText(person.getNickname());

		ImageView imgBadgeBottomRight = (ImageView)view.findViewById(R.id.img_badge_bottom_right);
		imgBadgeBottomRight.setImageResource(R.drawable.user_icon_facebook);
		imgBadgeBottomRight.setVisibility(person.getIsFacebookUser() ? View.VISIBLE : View.GONE);

		view.setTag(person);
		return view;
	}
}
