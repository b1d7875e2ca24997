package com.torvirix.apprec.model.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.glev.AppParcelableGridRowGLEV;
import com.torvirix.apprec.glev.BaseGLEV;
import com.torvirix.apprec.glev.BaseGridGLEV;
import com.torvirix.apprec.model.AppWithBadgesParcelable;
import com.torvirix.apprec.view.MultiSelectGridViewCell;
import com.torvirix.common.util.TypedItemContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List adapter whose rows are typed GLEV items. Only rows of type GLEV_USER_ME_MY_APPS hold app
 * cells, and only those rows are touched by the favorite and share operations.
 */
public class UserMeAppsGLEVAdapter extends GenericListViewAdapterGLEV 
{
	private static final String MODULE_NAME					= "UserMeAppsGLEVAdapter"; 	    
    
	// Modes
	public static final int				MODE_REGULAR					= 0								;   
 	public static final int				MODE_SELECT_FAVORITES			= 1								;      // Choose apps as favorite
 	public static final int				MODE_SELECT_APPS_TO_SHARE		= 2								;      // Choose apps to share
	
 //----------------------------------
 //	Members
 //----------------------------------
    
	private ArrayList<AppWithBadgesParcelable>	marLocalApps				; 
	protected View.OnClickListener				minnerOnItemClickListener							;
	private View.OnClickListener				mactionClickListener								;
    	
	private int									mnindExpandedGLEV	= INDEX_SELECTED_GLEV_INVALID	;
	private int									mnMode				= MODE_REGULAR					;	
	private CompositeOnClickListener			mcompositeOnClickListener							; 	

	public UserMeAppsGLEVAdapter(Activity activity, AdapterView<?> listView, ArrayList<TypedItemContainer> items, int nViewTypeCount, SparseIntArray typeMap,
								   View.OnClickListener externalOnClickListener, View.OnClickListener actionClickListener)
	{
		super(activity, listView, items, nViewTypeCount, typeMap);
			
		// The inner listener is added first, so the adapter's own selection or active-element
		// update is done before the external listener runs.
		mcompositeOnClickListener = new CompositeOnClickListener();
        minnerOnItemClickListener = new View.OnClickListener()
    	{
            @Override
            public void onClick(View v) 
			{
            	// Any other mode value makes the inner listener do nothing, but the external
            	// listener still runs.
            	if (mnMode == MODE_REGULAR)
                    	
            		onElementClickListenerRegularMode(v)	;
            	else
                	if ((mnMode == MODE_SELECT_FAVORITES) ||
                		(mnMode == MODE_SELECT_APPS_TO_SHARE)) 
                	{      		
                		onElementClickListenerSelectFavoritesMode(v);
            		}            
            } 
		};

		mcompositeOnClickListener.addOnClickListener(minnerOnItemClickListener);
		if (externalOnClickListener != null)
			mcompositeOnClickListener.addOnClickListener(externalOnClickListener);		    		
		mactionClickListener = actionClickListener;
	}
    
    
//----------------------------------------------
//	Set the local app list
//----------------------------------------------
	   
	public void setLocalAppList(ArrayList<AppWithBadgesParcelable> arLocalApps)
	{
		// Keeps the caller's list reference. Later removals and like toggles change that same
		// list.
		marLocalApps = arLocalApps;
	}
	
//----------------------------------------------
//	Get the local app list
//----------------------------------------------
	   
	public ArrayList<AppWithBadgesParcelable> getLocalAppList()
	{
		return marLocalApps;
	}
   
//-----------------------------------------------
//	Remove the app of a user who un-installed it   
//-----------------------------------------------
	
	public void removeUninstalledPackage(String strPackageName) 
	{
		// Only the first matching package is removed. The rows in marItems are not updated, and no
		// change is notified here.
		Iterator<AppWithBadgesParcelable> iter = marLocalApps.iterator();
		
		while (iter.hasNext()) 
		{
			AppWithBadgesParcelable awbp = iter.next();

			// If the package is found in my app list then remove it
			if (TextUtils.equals(awbp.getPackageName(), strPackageName)) 
			{
				iter.remove();
				break;
			}
		} 
	}
	
//-----------------------------------------------
//	Update the local state of the app protocol's 
//	like and unlike vote.   
//-----------------------------------------------
	public void updateLikeUnlike(String strPackageName)
	{
		Iterator<AppWithBadgesParcelable> iter = marLocalApps.iterator();
		
		while (iter.hasNext()) 
		{
			AppWithBadgesParcelable awbp = iter.next();

			// Update the package that corresponds to the respective vote
			if (TextUtils.equals(awbp.getPackageName(), strPackageName)) 
			{
				// This toggles rather than sets, so reporting the same vote twice restores the
				// previous state.
				awbp.toggleIsLiked();
				break;
			}
		} 
	}
	
//----------------------------------------------
//	Get the element click listener
//----------------------------------------------
	
	public View.OnClickListener getElementClickListener()
	{
		return mcompositeOnClickListener;
	}
	

//----------------------------------------------
//	Get the action click listener
//	(all action buttons clicks share the same listener)
//----------------------------------------------
	public View.OnClickListener getActionClickListener()
	{
		return mactionClickListener;
	}	
	
//----------------------------------
//	Set the Mode
//----------------------------------
	
	public void setMode(int nmode)
	{
		mnMode = nmode;
	}

//----------------------------------
//	Get the Mode
//----------------------------------
	
	public int getMode()
	{
		return mnMode;
	}	

//----------------------------------
//	Clear the favorite selection 
//----------------------------------
	
	public void clearFavAppsSelected()
	{
		// The cast to AppParcelableGridRowGLEV relies on every GLEV_USER_ME_MY_APPS row being of
		// that class.
		int numOfItems = marItems.size();
		
		for(int i=0; i< numOfItems; ++i)
		{
			// There is a one to one relationship between the item index and the GLEV index 
			TypedItemContainer tic 	= marItems.get(i)					;
			BaseGLEV 		   bg	= (BaseGLEV) tic.getItem()			;
			
			// Get only the app-view part of the GLEV user-me page
			if (bg.getType() == BaseGLEV.GLEV_USER_ME_MY_APPS)
			{
				AppParcelableGridRowGLEV appsGLEV = (AppParcelableGridRowGLEV) bg;
				appsGLEV.clearFavAppsSelected();
			}
		}		
	}

//----------------------------------
//	Clear the app sharing selection 
//----------------------------------
	
	public void clearShareAppsSelected() 
	{
		int numOfItems = marItems.size();
		
		for(int i=0; i< numOfItems; ++i)
		{
			// There is a one to one relationship between the item index and the GLEV index 
			TypedItemContainer tic 	= marItems.get(i)					;
			BaseGLEV 		   bg	= (BaseGLEV) tic.getItem()			;
			
			// Get only the app-view part of the GLEV user-me page
			if (bg.getType() == BaseGLEV.GLEV_USER_ME_MY_APPS)
			{
				AppParcelableGridRowGLEV appsGLEV = (AppParcelableGridRowGLEV) bg;
				appsGLEV.clearShareAppsSelected();
			}
		}		
	}
	 
//----------------------------------
//	Update the top-right badges of the
//	cells in the visible app rows.
//----------------------------------
	public void updateAllTopLeftBadges(ListView lv) 
	{		
		// Only rows attached to the list are refreshed. Every child's tag must be an Integer item
		// index; a child without one throws at intValue.
		int nChildCount = lv.getChildCount();

		for (int i = 0; i < nChildCount; ++i) 
		{
			View viewChild = lv.getChildAt(i);
			Integer indObjGLEV = (Integer) viewChild.getTag();
			int index = indObjGLEV.intValue();
			TypedItemContainer tic 	= (TypedItemContainer) getItem(index);
			BaseGLEV bg	= (BaseGLEV) tic.getItem();

			// Get only the app-view part of the GLEV user-me page
			if (bg.getType() == BaseGLEV.GLEV_USER_ME_MY_APPS) 
			{
				ViewGroup innerContainer = (ViewGroup) viewChild.findViewById(R.id.rl_inner_container);
				int numOfCells = innerContainer.getChildCount();
				AppParcelableGridRowGLEV appGLEV = (AppParcelableGridRowGLEV) bg;				

				for (int c = 0; c < numOfCells; ++c) 
				{
					View viewCell = innerContainer.getChildAt(c);
					// Cell views are matched to cells by their position c inside
					// rl_inner_container. A null cell leaves its view untouched.
					MultiSelectGridViewCell<AppWithBadgesParcelable> mgc = appGLEV.getCell(c);
					
					if (mgc != null)
						appGLEV.updateTopRightBadge(viewCell, mgc);
				}
			}
		}
	}

//----------------------------------------------------------------------
//  Get the apps that were either favorited or un-favorited by the user.
//----------------------------------------------------------------------

	public void getLikedStateChangedApps(ArrayList<AppWithBadgesParcelable> arFavoritedApps, ArrayList<AppWithBadgesParcelable> arUnfavoritedApps) 
	{
		// Results are appended in row order; the lists are not cleared first.
		for (TypedItemContainer tic: marItems)
		{
			BaseGLEV bg = (BaseGLEV) tic.getItem();
			if (bg.getType() == BaseGLEV.GLEV_USER_ME_MY_APPS)
			{
				AppParcelableGridRowGLEV appsGLEV = (AppParcelableGridRowGLEV) bg;
				appsGLEV.getLikedStateChangedApps(arFavoritedApps, arUnfavoritedApps);
			}
		}		
	}

//----------------------------------------------------------------------
//  Get the apps that were selected to be shared by the user
//----------------------------------------------------------------------

	public void getSharedApps(ArrayList<AppWithBadgesParcelable> arSharedApps) 
	{
		for (TypedItemContainer tic: marItems)
		{
			BaseGLEV bg = (BaseGLEV) tic.getItem();
			if (bg.getType() == BaseGLEV.GLEV_USER_ME_MY_APPS)
			{
				AppParcelableGridRowGLEV appsGLEV = (AppParcelableGridRowGLEV) bg;
				appsGLEV.getSharedApps(arSharedApps);
			}
		}		
	}

	
//----------------------------------
//	Element click listener relevant in MODE_SELECT_FAVORITES
//	and MODE_SELECT_APPS_TO_SHARE
//----------------------------------

	public void onElementClickListenerSelectFavoritesMode(View v)
	{
		// The clicked view's tag must be a BaseGridElementWrapper holding both the element index
		// within its row and the row index in marItems.
		BaseGridGLEV.BaseGridElementWrapper bgew = (BaseGridGLEV.BaseGridElementWrapper)v.getTag() 	;
		int nindex 	= bgew.getIndexElement()														;
		int	nindexGLEV = bgew.getIndexGLEV()														;
    		
		
		TypedItemContainer tic = marItems.get(nindexGLEV)												;
		
		// Favorites and share modes both land here and toggle the same selection flag. Which flag
		// means what is decided later by the mode-specific getters.
		AppParcelableGridRowGLEV apgrg = (AppParcelableGridRowGLEV) tic.getItem()						; 
		MultiSelectGridViewCell<AppWithBadgesParcelable> cell = apgrg.getCell(nindex)					;		
		cell.toggleIsSelected()																			;
		
		apgrg.updateTopRightBadge(v, cell)																;
	}

//----------------------------------
//	Element click listener relevant in MODE_REGULAR - the default mode
//----------------------------------
	
	public void onElementClickListenerRegularMode(View v)
	{
		BaseGridGLEV.BaseGridElementWrapper bgew = (BaseGridGLEV.BaseGridElementWrapper)v.getTag() 	;
		int nindex 	= bgew.getIndexElement()														;
		int	nindexGLEV = bgew.getIndexGLEV()														;      		
		TypedItemContainer tic = marItems.get(nindexGLEV)												;		
	
		BaseGridGLEV bgg = (BaseGridGLEV) tic.getItem()													; 
		// The old active index is stored before the new one is set, so the row can tell which
		// element was active before this click.
		int currentActiveInd = bgg.getActiveElementIndex()	    										; 
	    bgg.setPrevActiveElementIndex(currentActiveInd)													;
	    bgg.setActiveElementIndex(nindex)																;
	 } 
	
//----------------------------------------------
//	Get the first ancestor of the given view
//	whose tag is an Integer (the GLEV row root).
//----------------------------------------------
	    	
	public View getElementRootView(View view, int indextOfGLEV)
	{
		boolean  flag 	  = true				  ;
		View     viewToFind = view				  ;
		View     viewParent = null				  ;
		
		while(flag)
		{
			// Walks upward from view and stops at the first ancestor whose tag is an Integer. If
			// no such ancestor exists, the loop ends at the root and null is returned.
			viewParent = (View)viewToFind.getParent()																			;
	
			if(viewParent != null && !(viewParent.getTag() instanceof Integer)){
				viewToFind = viewParent;
			}else{
				flag = false;
			}
		}
	    	
	     return (View)viewParent;
	}
		
//----------------------------------------------
//	Cache the index of the expanded GLEV
//----------------------------------------------
	public void cacheExpandedGLEVIndex(int index)
	{
		mnindExpandedGLEV = index;
	}
	
//----------------------------------------------
//	Get the index of the expanded GLEV
//----------------------------------------------
	public int getExpandedGLEVIndex()
	{
		return mnindExpandedGLEV;
	}
	
//----------------------------------------------
//	Reset the index of the expanded GLEV
//----------------------------------------------
	public void resetExpandedGLEVindex()
	{
		mnindExpandedGLEV = INDEX_SELECTED_GLEV_INVALID;
	}
	

 //----------------------------------------------------
 //	This class allows extending the responsibility of 
 //	onClickListener to more than one instance.
 // 
 // Since we have an inner and external OnClickListener's, 
 // we must have a composite that will have both inner and external supportive.
 //----------------------------------------------------
	private class CompositeOnClickListener implements View.OnClickListener
	{
		List<View.OnClickListener> mlistListeners;
		
		public CompositeOnClickListener()
		{
			super();
			mlistListeners = new ArrayList<View.OnClickListener>();
		}
		
		public void addOnClickListener(View.OnClickListener listener)
		{
			mlistListeners.add(listener);
		}
		
		@Override
		public void onClick(View v)
		{
			// Listeners run in the order they were added; an exception in one stops the rest.
			for(View.OnClickListener listener : mlistListeners)
			{
				listener.onClick(v);
			}
		}
	}
}
