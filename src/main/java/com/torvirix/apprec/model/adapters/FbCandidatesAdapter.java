/*
 * Shows Facebook friend candidates in a multi-select grid, one CheckedDecoratedImageView per
 * candidate with a photo, a first name and a check mark. setData wraps each candidate in a
 * MultiSelectGridViewCell holding its index and selection flag. That cell list, inherited as
 * marCells, is what getView and the selection methods read and change. Selection lives in the
 * cells rather than the views, so a toggle survives view recycling.
 */
package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.msgs.elements.CandidatesMsgElement;
import com.torvirix.apprec.msgs.elements.FacebookUserMsgElement;
import com.torvirix.apprec.view.CheckedDecoratedImageView;
import com.torvirix.apprec.view.MultiSelectGridViewAdapter;
import com.torvirix.apprec.view.MultiSelectGridViewCell;
import com.torvirix.common.view.DualImageView;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

public class FbCandidatesAdapter extends MultiSelectGridViewAdapter<FacebookUserMsgElement>  {
  public  static final String MODULE_NAME = "adptr_fb_candidates";
  
  private ArrayList<FacebookUserMsgElement> marCandidates;


  public FbCandidatesAdapter(Context context) {
    super(context);
  }


  /**
   * A null message is ignored and the earlier data stays. Otherwise its candidate list goes to the
   * list overload.
   */
  public void  setData (CandidatesMsgElement msgCandidates, boolean  bPreselectAll) {
    if (msgCandidates != null) {
      ArrayList<FacebookUserMsgElement>  arCandidates = msgCandidates.getCandidates();
      setData(arCandidates, bPreselectAll);
    }
  }


  /**
   * Rebuilds every cell, dropping any earlier selection, and every cell starts selected when
   * bPreselectAll is true. The list must not be null, because its size is read directly.
   */
  public void  setData (ArrayList<FacebookUserMsgElement>  arCandidates, boolean  bPreselectAll) {
    marCandidates = arCandidates;

    int nCellCount = marCandidates.size();
    marCells = new ArrayList<MultiSelectGridViewCell<FacebookUserMsgElement>>(nCellCount);
    for (int j = 0; j < nCellCount; j++) {
      FacebookUserMsgElement candidate = marCandidates.get(j);
      marCells.add(new MultiSelectGridViewCell<FacebookUserMsgElement>(j, bPreselectAll, candidate));
    }
  }


  public ArrayList<FacebookUserMsgElement>  getData() {
    return marCandidates;
  }

  
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    // Before setData there are no cells, so the recycled view, which may be null, is returned
    // unchanged.
    if (marCells == null || marCells.isEmpty()) return convertView;
    View  uiCell = convertView;

    FacebookUserMsgElement friend = marCells.get(position).getItem();
    if (friend == null) return uiCell;

    if (uiCell != null) {
      uiCell = (CheckedDecoratedImageView)uiCell;
    } else {
      uiCell = new CheckedDecoratedImageView(mContext);
    }

    MultiSelectGridViewCell<FacebookUserMsgElement>
    cell = marCells.get(position);

    RemoteImageView 
    riv = (RemoteImageView)uiCell.findViewById(R.id.imgIcon);
    riv.setImageUrl(R.drawable.some_user, friend.getUrlThumbnail(), "usr_");

    String  strName = friend.getName();
    // Only the first whitespace-separated word is shown, so "Ana Maria Lopez" gives "Ana". A name
    // made only of whitespace splits into an empty array, and the else branch then shows the name
    // as it is.
    String[]  arrStr = strName.split("\\s+");
    TextView  tv = (TextView)uiCell.findViewById(R.id.txtCaption);
    if (arrStr.length >= 1) {
      tv.setText(arrStr[0]);      
    } else {
      tv.setText(strName);
    }

    DualImageView
    chkSelected = (DualImageView)uiCell.findViewById(R.id.chkSelected);
    // Check state 1 means selected and 0 means not. It is set on every bind because a recycled
    // cell may still show another candidate's state.
    chkSelected.setCheckState(cell.getIsSelected() ? 1 : 0);

    return uiCell;
  }


  /**
   * The model is flipped first, then the check mark is updated only if a view was passed in. With
   * a null view only the cell changes, and the mark catches up on the next getView.
   */
  @Override public void invertCellSelection (int position, View cellView) {
    MultiSelectGridViewCell<FacebookUserMsgElement>
    cell = marCells.get(position);
    cell.toggleIsSelected();

    if (cellView != null) {
      DualImageView
      chkSelected = (DualImageView)cellView.findViewById(R.id.chkSelected);
      chkSelected.setCheckState(cell.getIsSelected() ? 1 : 0);
    }
  }


  /**
   * Sets the cell to selected without touching any view, so the grid shows the change on the next
   * bind. It never clears a selection.
   */
  public void markCell(int index) {
    MultiSelectGridViewCell<FacebookUserMsgElement>
    cell = marCells.get(index);
    cell.setIsSelected(true);
  }
}
