/*
 * Feeds an expandable list from two parallel lists: group i is the package name at index i and its
 * children are the permission strings at the same index of the nested list. Group and child views
 * inflate a small layout only when no recycled view is given, and afterwards only reset its text.
 */
package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.torvirix.apprec.R;

import java.util.ArrayList;

/**
 * <p>
 * This class manages the data of permissions to list them correctly. It groups the permissions by
 * the package they belong to, so the structure is built through the two attributes of this class:
 * packages and their permissions.
 * </p>
 * <p>
 * It extends BaseExpandableListAdapter due is using a root element with multiple children and you
 * wanna group and handle their behaviour.
 * </p>
 */
public class PermissionsListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private ArrayList<String> mGroupsAppPackages;
    /**
     * Needs one inner list per group, in the same order as mGroupsAppPackages. If the outer list
     * is shorter, getChildrenCount and getChild throw IndexOutOfBoundsException for any group
     * without a matching inner list.
     */
    private ArrayList<ArrayList<String>> mChildrenPackagePermissions;

    public PermissionsListAdapter(Context pContext, ArrayList<String> pGroups,
                                  ArrayList<ArrayList<String>> pChildren) {
        this.mContext = pContext;
        this.mGroupsAppPackages = pGroups;
        this.mChildrenPackagePermissions = pChildren;
    }

    @Override
    public Object getChild(int pGroupPosition, int pChildPosition) {
        return this.mChildrenPackagePermissions.get(pGroupPosition).get(pChildPosition);
    }

    @Override
    public long getChildId(int pGroupPosition, int pChildPosition) {
        // Child IDs are plain positions, so they are unique only within one group: the first child
        // of every group has ID 0.
        return pChildPosition;
    }

    @Override
    public View getChildView(int pGroupPosition, int pChildPosition, boolean pIsLastChild,
                             View pConvertView, ViewGroup pParent) {
        String strPermission = (String) getChild(pGroupPosition, pChildPosition);
        // A null convert view means no recycled row is available. Otherwise the existing row is
        // reused and only its text is overwritten.
        if (pConvertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the root layout params in the layout file are not
            // resolved against pParent.
            pConvertView = layoutInflater.inflate(R.layout.nui_include_permission, null);
        }

        TextView tvPermission = (TextView) pConvertView.findViewById(R.id.tv_permission);
        tvPermission.setText(strPermission);

        return pConvertView;
    }

    @Override
    public int getChildrenCount(int pGroupPosition) {
        return this.mChildrenPackagePermissions.get(pGroupPosition).size();
    }

    @Override
    public Object getGroup(int pGroupPosition) {
        return this.mGroupsAppPackages.get(pGroupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mGroupsAppPackages.size();
    }

    @Override
    public long getGroupId(int pGroupPosition) {
        // The group ID equals its position, so the third package gets ID 2.
        return pGroupPosition;
    }

    @Override
    public View getGroupView(int pGroupPosition, boolean pIsExpanded, View pConvertView, ViewGroup pParent) {

        String strGroupPackageName = (String) getGroup(pGroupPosition);
        if (pConvertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            pConvertView = layoutInflater.inflate(R.layout.nui_include_package_name, null);
        }
        TextView tvPackageName = (TextView) pConvertView.findViewById(R.id.tv_package_name);
        tvPackageName.setText(strGroupPackageName);
        return pConvertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int pGroupPosition, int pChildPosition) {
        // Returning false means a permission row does not report a child selection when tapped.
        return false;
    }

}
