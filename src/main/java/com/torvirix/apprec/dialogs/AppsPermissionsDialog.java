/*
 * Shows, for a given user, the permissions of a set of apps, grouped by permission group.
 * newInstance packs the user id and app list into the arguments, and processInvocationArguments
 * reads them back and indexes the apps by package name. setupWidgets inflates the content and
 * sends an AppsPermissionsRequestMsg. The response callback then feeds setAppsPermission, which
 * turns each app's permission ids into platform labels through PackageManager. For each app it
 * appends a name-and-icon header, category headers and one row per permission into a single flat
 * container.
 */
package com.torvirix.apprec.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.msgs.elements.AppPermissionMsgElement;
import com.torvirix.apprec.msgs.elements.AppPermissionsMsgElement;
import com.torvirix.apprec.msgs.reqs.AppsPermissionsRequestMsg;
import com.torvirix.apprec.msgs.resps.AppsPermissionsResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.model.AppParcelable;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AppsPermissionsDialog extends GenericDialog {

    public static final String MODULE_NAME = "dlg_apps_permissions";
    /**
     * Keys for the arguments bundle; newInstance writes the user and parcelable keys, and
     * processInvocationArguments reads the same two back.
     */
    public static final String BUNDLE_KEY_USER = "user_id";
    public static final String BUNDLE_KEY_APPS_PACKAGES = "apps_packages_list";
    public static final String BUNDLE_KEY_APPS_NAMES = "apps_names_list";
    public static final String BUNDLE_KEY_APPS_PARCELABLE = "apps_parcelable";


    /*------------------   Layout variables   ------------------*/
    private ExpandableListView elvPermissions;
    /*------------------   Input arguments   ------------------*/
    private ArrayList<AppParcelable> marAppsParcelable;
    /**
     * Maps package name to the app it came from and is filled in processInvocationArguments.
     * addPackageToView uses it to turn each package in the response back into a display name and
     * icon. If package names repeat, the last entry wins.
     */
    private HashMap<String, AppParcelable> mmapAppsParcelable;
    private String mstrUserId;

    /*-------------------------   Request & response   -------------------------*/
    private GenericController.OnFetchResponse mOnAppsPermissionResponse = new GenericController.OnFetchResponse() {
        @Override
        public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
            // The cast holds as long as the reply to the AppsPermissionsRequestMsg sent in
            // getAppsPermissions is an AppsPermissionsResponseMsg; any other response class would
            // throw ClassCastException here.
            AppsPermissionsResponseMsg appsPermResponse = (AppsPermissionsResponseMsg)msgResponse;
            setAppsPermission(appsPermResponse.getPermissions());
        }
        @Override
        public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {

        }
    };

    // constructor public - system is allowed to re-instantiate fragment when needed
    public AppsPermissionsDialog() {
        super(MODULE_NAME);
    }
    /**
     * Arguments travel in the bundle rather than in fields so they survive the system re-creating
     * the fragment through the public no-arg constructor.
     */
    public static AppsPermissionsDialog newInstance(String strUserId, ArrayList<AppParcelable> marParbelable) {
        // Supply creation parameters.
        Bundle bundleArguments = new Bundle();
        AppsPermissionsDialog fragment = new AppsPermissionsDialog();
        bundleArguments.putString(BUNDLE_KEY_USER, strUserId);
        bundleArguments.putParcelableArrayList(BUNDLE_KEY_APPS_PARCELABLE, marParbelable);
        fragment.setArguments(bundleArguments);
        return fragment;
    }

    @Override
    protected void processInvocationArguments(Bundle bundleArguments) {
        super.processInvocationArguments(bundleArguments);
        mstrUserId = bundleArguments.getString(BUNDLE_KEY_USER);
        marAppsParcelable = bundleArguments.getParcelableArrayList(BUNDLE_KEY_APPS_PARCELABLE);
        // The parcelable list must be present, because its size is read directly and a missing key
        // ends in a NullPointerException here. Sizing the map from the list saves rehashing while
        // it fills.
        mmapAppsParcelable = new HashMap<String, AppParcelable>(marAppsParcelable.size());
        for(AppParcelable appParcelable:marAppsParcelable) {
            mmapAppsParcelable.put(appParcelable.getPackageName(), appParcelable);
        }
    }

    @Override
    protected void setupWindow(Window window) {
        Resources res = mContext.getResources();
        int nWidth = res.getDimensionPixelSize(R.dimen.width_popup_apps_perms_list);
        int nHeight = res.getDimensionPixelSize(R.dimen.height_popup_apps_perms_list);

        // mcallback is a field initializer, so it is already set when this runs even though it is
        // declared further down; its close handler dismisses the dialog.
        build(window, nWidth, nHeight, mcallback);
    }

    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        // The content layout is inflated first because setAppsPermission later looks up
        // ll_container inside it.
        setContentLayoutId(R.layout.nui_popup_apps_permissions_list);
        setContentTitle("Apps Permissions");

        // The request goes out on every widget setup, including after re-creation; rows arrive
        // later through mOnAppsPermissionResponse.
        getAppsPermissions();
    }

    private void getAppsPermissions() {
        // Collects only the package names, in list order, as the request payload.
        ArrayList<String> marrAppsPackages = new ArrayList<String>(marAppsParcelable.size());
        for(AppParcelable appParcelable:marAppsParcelable) {
            marrAppsPackages.add(appParcelable.getPackageName());
        }

        AppsPermissionsRequestMsg msgRequest = new AppsPermissionsRequestMsg(mstrUserId, marrAppsPackages);
        GenericController.fetch(mContext, mActivity, null, msgRequest, mOnAppsPermissionResponse);
    }

    public void setAppsPermission(GenericSetMsgElement<AppPermissionsMsgElement> appsPermissions) {
        LinearLayout vgContainer = (LinearLayout)findViewById(R.id.ll_container);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        HashMap<String, ArrayList<ConvertedPermission>> hmcategoryPermissions;

        // Apps whose permission set is null are skipped, so they get no header at all. An app with
        // an empty set still gets its name and icon but no categories.
        ArrayList<AppPermissionsMsgElement> arAppPermissions = appsPermissions.getItems();
        for(AppPermissionsMsgElement appPermissionsMsgElement:arAppPermissions) {
            GenericSetMsgElement<AppPermissionMsgElement> setPermissions = appPermissionsMsgElement.getPermissions();
            if(setPermissions!=null) {
                ArrayList<AppPermissionMsgElement> arStrAppPermissions = setPermissions.getItems();
                String packageName = appPermissionsMsgElement.getPackageName();
                hmcategoryPermissions = convertPermissionCodeToPermissionString(mContext, arStrAppPermissions);
                // Rows are appended after whatever the container already holds, so a second
                // response adds a second copy rather than replacing the first.
                addPackageToView(inflater, vgContainer, hmcategoryPermissions, packageName);
            }
        }
    }

    private void addPackageToView(LayoutInflater inflater,
            ViewGroup vg,
            HashMap<String, ArrayList<ConvertedPermission>> hmcategoryPermissions,
            String strPackageName) {
        // add package name
        View packagenameView = inflater.inflate(R.layout.nui_include_package_name, null);
        TextView tvAppName = (TextView)packagenameView.findViewById(R.id.tv_package_name);
        // Every package in the response must be one passed to newInstance; an unknown package
        // yields null here and fails on getName.
        AppParcelable appParcelable = mmapAppsParcelable.get(strPackageName);
        tvAppName.setText(appParcelable.getName());

        RemoteImageView riv = (RemoteImageView)packagenameView.findViewById(R.id.img_app_icon);
        riv.setImageUrl(R.drawable.some_app, appParcelable.getUrlIcon(), "app_");
        vg.addView(packagenameView);

        // Add categories names & categories permissions
        Set<String> keySetCategory = hmcategoryPermissions.keySet();
        // Categories come out in HashMap iteration order, so groups have no fixed order.
        // Permissions within a category keep the order in which they were matched.
        for(String keyCat:keySetCategory) {
            //add category name
            View categoryView = inflater.inflate(R.layout.nui_include_permission_category, null);
            TextView tvPermCategory = (TextView)categoryView.findViewById(R.id.tv_perm_category);
            tvPermCategory.setText(keyCat);
            vg.addView(categoryView);

            //add categories permissions list
            ArrayList<ConvertedPermission> marCategoryPermissions = hmcategoryPermissions.get(keyCat);
            for(ConvertedPermission convertedPermission:marCategoryPermissions) {
                View permissionView = inflater.inflate(R.layout.nui_include_permission, null);
                TextView tvPermission = (TextView)permissionView.findViewById(R.id.tv_permission);
                // Each permission becomes its own row directly under its category header, all in
                // the same container as the app headers.
                tvPermission.setText(convertedPermission.getPermission());
                vg.addView(permissionView);
            }
        }
    }

    /**
     * Convert permission ids to permission labels, grouped by permission group label
     *
     * @param pContext
     * @param marPermList
     *            the permissions to convert
     * @return the permission labels by group label
     */
    public HashMap<String, ArrayList<ConvertedPermission>> convertPermissionCodeToPermissionString(Context pContext, ArrayList<AppPermissionMsgElement> marPermList) {
        Context context = pContext;
        PackageManager pm = context.getPackageManager();
        HashMap<String, ArrayList<ConvertedPermission>> permisionByCategory = new HashMap<String, ArrayList<ConvertedPermission>>();

        // For each requested id the loops walk every permission group and every permission in it,
        // fetching the group list again each time. The cost grows as ids times all platform
        // permissions.
        for(AppPermissionMsgElement appPerm: marPermList) {
            List<PermissionGroupInfo> lstGroups = pm.getAllPermissionGroups(0);
            for (PermissionGroupInfo pgi : lstGroups) {
                CharSequence csPermissionGroupLabel = pgi.loadLabel(pm);
                try {
                    // queryPermissionsByGroup throws for an unknown group name. The catch prints
                    // the trace and moves on to the next group, so one failing group does not drop
                    // the rest.
                    List<PermissionInfo> lstPermissions = pm.queryPermissionsByGroup(pgi.name, 0);
                    for (PermissionInfo pi : lstPermissions) {
                        CharSequence csPermissionLabel = pi.loadLabel(pm);
                        String strPerm = appPerm.getPermissionId();
                        // Ids that match no permission in any group produce no entry and simply
                        // vanish from the result. Example: ids [A, B], where only A lies in a
                        // group labelled G, give {G: [label of A]}.
                        if(pi.name.equals(strPerm)) {
                            // Entries are keyed by the group's label text, not its name, so two
                            // groups with the same label merge into one category. A repeated id in
                            // the input adds a duplicate row.
                            ArrayList<ConvertedPermission> marCategoryPerm = permisionByCategory.get(csPermissionGroupLabel.toString());
                            if(marCategoryPerm==null) {
                                marCategoryPerm = new ArrayList<ConvertedPermission>();
                                permisionByCategory.put(csPermissionGroupLabel.toString(), marCategoryPerm);
                            }
                            ConvertedPermission convertedPerm = new ConvertedPermission(csPermissionLabel.toString(), appPerm.getShouldAlertUser());
                            marCategoryPerm.add(convertedPerm);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return permisionByCategory;
    }


    private GenericDialog.OnClickCallback mcallback = new GenericDialog.OnClickCallback() {
        @Override
        public void onClickPopupClose() {
            dismiss();
        }

        @Override
        public void onClickButton(int nButtonId) {
        }
    };

    /**
     * Pairs one permission's display label with the alert flag from the response.
     */
    private class ConvertedPermission {
        private String mstrPermission;
        private boolean bAlertUser;
        public ConvertedPermission(String strPermission, boolean alertUser) {
            mstrPermission = strPermission;
            bAlertUser = alertUser;
        }
        public String getPermission() {
            return mstrPermission;
        }
        public boolean isAlertUser() {
            return bAlertUser;
        }
    }
}
