package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.AppWithBadgesParcelable;
import com.torvirix.apprec.view.MultiSelectGridViewAdapter;
import com.torvirix.apprec.view.MultiSelectGridViewCell;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Grid adapter over one cell per app. The current mode decides what the bottom-right badge shows
 * and what selection means.
 */
public class ShareChooseAppAdapter extends MultiSelectGridViewAdapter<AppWithBadgesParcelable> 
{
    public static final	String			MODULE_NAME						= "adptr_share_choose_app"		;				
    
    public static final int				MODE_REGULAR					= 0								;   
 	public static final int				MODE_SELECT_FAVORITES			= 1								;      // Choose apps as favorite
 	public static final int				MODE_SELECT_APPS_TO_SHARE		= 2								;      // Choose apps to share
    
 //----------------------------------
 //	Members
 //----------------------------------
    
    private	int							mnMode							= MODE_REGULAR					;
   
 //----------------------------------
 //  Constructor 
 //----------------------------------
      
    public ShareChooseAppAdapter(Context context, ArrayList<AppWithBadgesParcelable> arApps)
    {
        super(context);
        setApps(arApps);
    }

 //----------------------------------
 //  Set the list of apps at once 
 //----------------------------------
    
    public void setApps(ArrayList<AppWithBadgesParcelable> arApps)
	{		
    	// Rebuilds marCells from scratch, so any earlier selection state is dropped. An empty list
    	// gives an empty grid. It does not call notifyDataSetChanged itself.
    	int nCellCount = arApps.size();
		marCells = new ArrayList<MultiSelectGridViewCell<AppWithBadgesParcelable>>(nCellCount);
    	for (int i=0; i<nCellCount; ++i)
    	{
    		AppWithBadgesParcelable app = arApps.get(i);
            
    		MultiSelectGridViewCell<AppWithBadgesParcelable> cell = new MultiSelectGridViewCell<AppWithBadgesParcelable>(i, false, app);
    		marCells.add(cell);
    	}    	
	}
 
 //----------------------------------
 //  Get a specific grid-view to set 
 //----------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View view      = null;
    	
    	// A recycled view can be reused because updateCellView resets every child it touches:
    	// icon, alpha, both badges and the label.
    	if (convertView != null) 
    	{
    		view = convertView;
    	}
	    else
	    {
	    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	view = inflater.inflate(R.layout.nui_include_app_icon_item, null);
	    }
	
	    MultiSelectGridViewCell<AppWithBadgesParcelable> cell = marCells.get(position);
	    view.setTag(cell);  // onItemClickListener of MultiSelectGridView will check this tag to find out what the user selected
	    updateCellView(view, cell);

        return view;
    }
  
    
	/**
	 * Refreshes only the bottom-right badge, and only on views currently attached to the grid, for
	 * example after setMode. Cells off screen pick up the new state when getView binds them again.
	 */
	public void updateAllTopLeftBadges(GridView grid)
	{
    	int nChildCount = grid.getChildCount();
    	
    	for(int i=0; i<nChildCount; ++i)
    	{
    		View viewChild = grid.getChildAt(i);
            @SuppressWarnings("unchecked")
			MultiSelectGridViewCell<AppWithBadgesParcelable> cell = (MultiSelectGridViewCell<AppWithBadgesParcelable>)viewChild.getTag();
            if (cell != null)    // It looks like from time to time, even if a view exist, its tag was not set
            {
                updateBottomRightBadge(viewChild, cell);
            }
    	}
	}
	
//------------------------------------------------------
//  Update the view of a cell that corresponds to 
//  a given package name.
//------------------------------------------------------

	public void updateCellViewByPackageName(GridView grid, String strPackageName)
	{
    	// Only attached children are searched. A cell for this package that is scrolled off screen
    	// is not redrawn here; getView redraws it when it is shown again.
    	int   nChildCount = grid.getChildCount();
                
    	for(int i=0; i<nChildCount; ++i)
    	{		    		
    		View viewChild = grid.getChildAt(i);
            @SuppressWarnings("unchecked")
			MultiSelectGridViewCell<AppWithBadgesParcelable> cell = (MultiSelectGridViewCell<AppWithBadgesParcelable>)viewChild.getTag();
            if (cell != null)    // It looks like from time to time, even if a view exist, its tag was not set
            {
            	AppWithBadgesParcelable app = cell.getItem();            	
            	if (app.getPackageName().equals(strPackageName))
            	{
            		updateCellView(viewChild, cell);
            	}
            }            
    	}		
	}

//------------------------------------------------------
//  Update the view of a given cell.
//------------------------------------------------------
	private void updateCellView(View view, MultiSelectGridViewCell<AppWithBadgesParcelable> cell)
	{
    	AppWithBadgesParcelable app 		= cell.getItem();
    	String 					strAppName 		= app.getName()			;
    	String					strAppUrlIcon	= app.getUrlIcon()		;
    	boolean					bIsHidden		= app.getIsHidden()		;

		RemoteImageView rivApp = (RemoteImageView)view.findViewById(R.id.img_app_icon);
    	rivApp.setImageUrl(R.drawable.some_app, strAppUrlIcon, "app_");
		// Hidden apps are drawn at alpha 96 of 255, about 38% opacity, with the hidden badge shown
		// and the name label disabled.
		rivApp.setAlpha(bIsHidden ? 96 : 255);
		
        ImageView 	imgBadgetTopRight	= (ImageView)view.findViewById(R.id.img_badge_top_right);
        
    	if (bIsHidden)
    	{
    		imgBadgetTopRight.setImageResource(R.drawable.user_icon_hidden);
    		imgBadgetTopRight.setVisibility(View.VISIBLE);
		}
    	else
    	{
    		// GONE is set explicitly so a recycled view does not keep the hidden badge of the app
    		// it showed before.
    		imgBadgetTopRight.setVisibility(View.GONE);
    	}

    	updateBottomRightBadge(view, cell);
    	
		TextView tvAppName = (TextView)view.findViewById(R.id.label_app_name);
		tvAppName.setText(strAppName);
		tvAppName.setEnabled(!bIsHidden);		
	}	

//------------------------------------------------------
//  Update the bottom-right badge according to:
//  - The app liked or dis-liked state
//  - The current mode indicator
//------------------------------------------------------

	public void updateBottomRightBadge(View parent, MultiSelectGridViewCell<AppWithBadgesParcelable> cell)
	{
		ImageView imgBadgeBottomRight = (ImageView)parent.findViewById(R.id.img_badge_bottom_right);		
				
		// A mode value other than the three constants leaves the badge exactly as the recycled
		// view had it.
		switch(mnMode)
		{
	   		case MODE_REGULAR:
   			{
   				AppWithBadgesParcelable app = cell.getItem();
    			// Liked takes precedence: an app that is both liked and addictive shows only the
    			// like badge.
    			if (app.getIsLiked())
    			{
    				imgBadgeBottomRight.setImageResource(R.drawable.a4_action_like);
    				imgBadgeBottomRight.setVisibility(View.VISIBLE);
		    	}
    			else
    				if (app.getIsAddictive())
        			{
        				imgBadgeBottomRight.setImageResource(R.drawable.a4_action_addict);  
        				imgBadgeBottomRight.setVisibility(View.VISIBLE);
		    		}
    				else
    				{
    					imgBadgeBottomRight.setVisibility(View.GONE);
    	    		}
   			}
		 	break;

		 	case MODE_SELECT_FAVORITES:	
   			{
   				// In both selection modes the badge is always visible and shows the cell's
   				// selection, not the app's liked state.
   				if (cell.getIsSelected())    				    		
   				{
   					imgBadgeBottomRight.setImageResource(R.drawable.a4_favorites_toggle_on);    			
				}
   				else
   				{
   					imgBadgeBottomRight.setImageResource(R.drawable.a4_favorites_toggle_off);
	    		}
   				imgBadgeBottomRight.setVisibility(View.VISIBLE);
   			}
		 	break;
		 	
		 	case MODE_SELECT_APPS_TO_SHARE:	   		
		 							
		 	{	                
		 		if (cell.getIsSelected())    		
		 		{
		 			imgBadgeBottomRight.setImageResource(R.drawable.a4_share_toggle_on);    			
		 		}
		 		else
		 		{
		 			imgBadgeBottomRight.setImageResource(R.drawable.a4_share_toggle_off);    			
	            }
		 		imgBadgeBottomRight.setVisibility(View.VISIBLE);	   		
		 	}	
		 	break;
		}		
	}
	
//-------------------------------------
//  Remove an app. from the GridView.
//  Called when an app is un-installed. 
//-------------------------------------

	public void removeApp(String strPackageName)
	{
		// Only the first cell with a matching package name is removed. TextUtils.equals treats two
		// nulls as equal.
		for (Iterator<MultiSelectGridViewCell<AppWithBadgesParcelable>> iterator = marCells.iterator(); iterator.hasNext();)
		{ 
			String strCurrentPackageName = iterator.next().getItem().getPackageName();
		    if (TextUtils.equals(strCurrentPackageName, strPackageName)) 
		    {
		        // Remove the current cell.
		        iterator.remove();
		        break;
		    }
		}
		
		// Called even when no cell matched, which triggers a redraw either way.
		notifyDataSetChanged();
	}
	
//----------------------------------
//  Set the mode 
//----------------------------------

    public void setMode(int nMode) 
    {
    	// The mode is only stored. Callers must refresh the badges afterwards, through
    	// updateAllTopLeftBadges or notifyDataSetChanged.
    	mnMode = nMode;
    }
    

//----------------------------------------------------------------------
//  Clear the current favorite app selection in the grid
//	Just loop over the cells and set the favorite state to be selected 
//----------------------------------------------------------------------
	
	public void clearFavAppsSelected()
	{
		// Selection is reset to each app's current liked state rather than to false. Right after
		// this call, getLikedStateChangedApps reports nothing.
		for (Iterator<MultiSelectGridViewCell<AppWithBadgesParcelable>> iterator = marCells.iterator(); iterator.hasNext();)
		{      
		    MultiSelectGridViewCell<AppWithBadgesParcelable> curCell = iterator.next();
		    AppWithBadgesParcelable awb = curCell.getItem();
		    
		    curCell.setIsSelected(awb.getIsLiked());
		}   	
	}

//----------------------------------------------------------------------
//  Clear the current app sharing selection in the grid.
//	Just loop over the cells and set the sharing state to be not selected. 
//----------------------------------------------------------------------
	
	public void clearShareAppsSelected()
	{
		for (Iterator<MultiSelectGridViewCell<AppWithBadgesParcelable>> iterator = marCells.iterator(); iterator.hasNext();)
		{      
		    MultiSelectGridViewCell<AppWithBadgesParcelable> curCell = iterator.next();
		    
		    curCell.setIsSelected(false);
		}   	
	}

//-----------------------------------------------------------------------------------
// Get the apps that were either favorited or un-favorited by the user.
// The selection state of each cell is compared with the liked state of its item.
//-----------------------------------------------------------------------------------
	
	public void getLikedStateChangedApps(ArrayList<AppWithBadgesParcelable> arFavoritedApps, ArrayList<AppWithBadgesParcelable> arUnfavoritedApps)
	{
		// A cell counts as changed only when its selection differs from its app's liked state.
		// Selected but not liked goes to arFavoritedApps; liked but not selected goes to
		// arUnfavoritedApps. Both lists are appended to, never cleared.
		for (Iterator<MultiSelectGridViewCell<AppWithBadgesParcelable>> iterator = marCells.iterator(); iterator.hasNext();)
		{      
		    MultiSelectGridViewCell<AppWithBadgesParcelable> curCell = iterator.next();
		    AppWithBadgesParcelable awb 	= curCell.getItem();
		    boolean					bIsLiked = curCell.getIsSelected();
		    
		    if (bIsLiked != awb.getIsLiked())
		    {
		    	if (bIsLiked)
		    		arFavoritedApps.add(awb);
		    	else
		    		arUnfavoritedApps.add(awb);
		    }
		}   	
	}

  	@Override
    public void invertCellSelection(int position, View view)
    {
    	MultiSelectGridViewCell<AppWithBadgesParcelable> cell = marCells.get(position);
		cell.toggleIsSelected();		
		// With a null view only the selection state changes. The badge catches up the next time
		// getView binds this cell.
		if (view != null)
			updateBottomRightBadge(view, cell);		
    }

}
