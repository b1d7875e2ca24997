/*
 * Binds the apps held in an AppsCart to cart rows, each with an icon, a name, a description
 * stripped of HTML, a remove button and an install button labelled with the price or a localized
 * "free". Two shared click listeners serve every row: getView stores the row's AppInCartData as
 * the tag of each clickable view, and the listeners read it back and pass it to the
 * TabCartFragment. The cart can be swapped with updateCart. Both the row count and the row data
 * come from the cart's cached values.
 */
package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.CartActivity;
import com.torvirix.apprec.cart.AppsCart;
import com.torvirix.apprec.fragments.TabCartFragment;
import com.torvirix.apprec.model.App;
import com.torvirix.common.view.RemoteImageView;

public class CartItemListAdapter extends BaseAdapter {
  private CartActivity  mCartActivity;
  private AppsCart      mCart;
  private TabCartFragment mTabCartFragment;

  /**
   * Every row's remove button shares this listener. It relies on getView having set the
   * AppInCartData as the button's tag, and passes only the package name to the fragment.
   */
  private View.OnClickListener mOnClickRemoveApp = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      AppsCart.AppInCartData app = (AppsCart.AppInCartData)view.getTag();
      mTabCartFragment.onClickRemoveApp(app.getPackageName());
    }
  };

  /**
   * The install button and the info panel both use this listener, so tapping either one passes the
   * whole AppInCartData to the fragment's install handler.
   */
  private View.OnClickListener mOnClickInstallApp = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      AppsCart.AppInCartData app = (AppsCart.AppInCartData)view.getTag();
      mTabCartFragment.onClickInstallApp(app);
    }
  };

  public CartItemListAdapter (CartActivity activity, TabCartFragment tabCartFragment, AppsCart cart) {
    mCartActivity = activity;
    mCart = cart;
    mTabCartFragment = tabCartFragment;
  }


  /**
   * Only the reference is replaced and the adapter does not notify its list, so rows refresh only
   * when the caller signals a data-set change.
   */
  public void  updateCart(AppsCart cart) {
    mCart = cart;
  }


  /**
   * The count comes from getCachedCartSize while the rows come from getCachedAppsInCart, so the
   * two cached values must agree or getView will index past the list.
   */
  @Override public int  getCount () {return (mCart != null) ? mCart.getCachedCartSize() : 0;}


  @Override public Object  getItem (int position) {return mCart.getCachedAppsInCart().get(position);}


  @Override public long  getItemId (int position) {return position;}


  @Override
  public View  getView (int position, View convertView, ViewGroup parent) {
    View  view = convertView;

    if (convertView != null) {
      view = convertView;
    } else {
      LayoutInflater 
      inflater = (LayoutInflater)mCartActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.nui_include_cart_item, null);
    }

    AppsCart.AppInCartData app = (AppsCart.AppInCartData)mCart.getCachedAppsInCart().get(position);
    ImageButton btnRemoveApp;
    btnRemoveApp = (ImageButton)view.findViewById(R.id.btn_checkout_remove);
    // The tag must be set on every bind because a recycled row's button still carries the previous
    // app.
    btnRemoveApp.setTag(app);
    btnRemoveApp.setOnClickListener(mOnClickRemoveApp);
    
    RemoteImageView rivAppIcon = (RemoteImageView)view.findViewById(R.id.app_icon);
    rivAppIcon.setImageUrl(R.drawable.some_app, app.getUrlIcon(), "app_");

    TextView labelAppName = (TextView)view.findViewById(R.id.label_app_name);
    labelAppName.setText(app.getName());
    TextView labelDescription;
    labelDescription = (TextView)view.findViewById(R.id.label_desc);
    labelDescription.setText(html2Text(app.getDescription()));

    String  strAppPrice = app.getPrice();
    Button  btnInstallApp;
    btnInstallApp = (Button)view.findViewById(R.id.btn_checkout_install);
    // When App.getIsPaid treats the price as free, the localized word_free is shown in upper case,
    // for example "Free" becomes "FREE". A paid price string is shown exactly as given.
    if (!App.getIsPaid(strAppPrice)) {
      String strFree = mCartActivity.getString(R.string.word_free);
      btnInstallApp.setText(strFree.toUpperCase());
    } else {
      btnInstallApp.setText(strAppPrice);              
    }
    btnInstallApp.setTag(app);
    btnInstallApp.setOnClickListener(mOnClickInstallApp);

    RelativeLayout panelAppInfo;
    panelAppInfo = (RelativeLayout)view.findViewById(R.id.panel_app_info);
    panelAppInfo.setTag(app);
    // The whole info panel uses the install listener too, so a tap on the name or description acts
    // like the install button.
    panelAppInfo.setOnClickListener(mOnClickInstallApp);

    return view;
  }


  /**
   * <br> tags, with an optional slash and trailing whitespace, become ",\n". Every other tag
   * becomes a space: "A<br/> B<b>C</b>" gives "A,\nB C ". The <br> rule must run first, or the
   * general rule would turn it into a space. A null text (an app added to the cart before its
   * details loaded) gives an empty string.
   */
  private String  html2Text(String str) {
    if (str == null) return "";
    return str.replaceAll("<br\\s*/?>\\s*", ",\n").replaceAll("\\<[^>]*>", " ");
  }
}
