/*
 * Reads the phone's contacts into a number-to-name map, sends every number to the server in one
 * phoneBook request and lists the users it returns. Tapping a row's invite button sends inviteJoin
 * for that user. The constructor does all of this at once: it attaches the adapter first, and rows
 * fill in when the reply arrives. One loading dialog covers each request. invited records
 * successful invites so those rows hide their button, but it lasts only as long as this object.
 */
package com.renrirex.ruanruo.widget;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrirex.ruanruo.info.ActivityInfo;
import com.renrirex.ruanruo.webservice.HttpResponseHandler;
import com.renrirex.ruanruo.webservice.RenrirexApi;
import com.dravivan.renrirex.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contacts screen of MiddlemanActivity: the phone's contacts who use the app, each with a button
 * that invites them to the event.
 * phoneBook {activityId, phones: "n1,n2"} answers {_c:1, users:[{userId, nickName, mobile}]};
 * inviteJoin {invites: "userId", activityId} answers {_c:1}.
 */
public class ContactsView {

    private final Activity activity;
    private final ActivityInfo activityInfo;
    private final CustomLoadingDialog loading;
    /** Contact name by phone number. */
    private final Map<String, String> names = new HashMap<String, String>();
    /**
     * Server users in reply order, one JSON object per row.
     */
    private final List<JSONObject> users = new ArrayList<JSONObject>();
    /**
     * The userIds invited successfully from this view.
     */
    private final Set<Long> invited = new HashSet<Long>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The userId serves as the row id. optLong gives 0 when it is missing.
            return users.get(position).optLong("userId");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.item_contacts_list, null);
            }
            JSONObject user = users.get(position);
            final long userId = user.optLong("userId");
            // Uses the contact's own name for the mobile number and falls back to the server
            // nickname. The mobile only matches if it has the same digit-only form as readContacts
            // produces.
            String name = names.get(user.optString("mobile"));
            ((TextView) convertView.findViewById(R.id.tv_name))
                    .setText(name != null ? name : user.optString("nickName"));
            View invite = convertView.findViewById(R.id.iv_contacts_invite);
            // INVISIBLE keeps the button's space in the row after an invite.
            invite.setVisibility(invited.contains(userId) ? View.INVISIBLE : View.VISIBLE);
            // A new listener is set on each bind, so a recycled row invites the user now at its
            // position.
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    invite(userId);
                }
            });
            return convertView;
        }
    };

    public ContactsView(Activity activity, XListView listView, ActivityInfo activityInfo) {
        this.activity = activity;
        this.activityInfo = activityInfo;
        // One dialog is shared by the lookup and every invite.
        loading = new CustomLoadingDialog(activity);
        // Outside touches don't close it. Only the response handlers dismiss it.
        loading.setCanceledOnTouchOutside(false);
        listView.setAdapter(adapter);
        readContacts();
        // With no numbers there is nothing to look up, so no request is sent and the list stays
        // empty.
        if (names.isEmpty()) {
            Toast.makeText(activity, "通讯录里没有联系人", Toast.LENGTH_SHORT).show();
            return;
        }
        loading.show();
        // All numbers go in one comma-joined string, for example "13800000000,13900000000".
        RenrirexApi.getPhoneBook(activityInfo.getActivityId(), TextUtils.join(",", names.keySet()),
                new HttpResponseHandler() {
                    @Override
                    public void onSuccess(int urlOrdinal, String result) {
                        loading.dismiss();
                        try {
                            JSONObject json = new JSONObject(result);
                            JSONArray array = json.optJSONArray("users");
                            // Rows are added only when _c is 1 and users is present. A missing _c
                            // throws JSONException, which is caught below.
                            if (json.getInt("_c") == 1 && array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    users.add(array.getJSONObject(i));
                                }
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also shown when the reply was rejected or failed to parse.
                        if (users.isEmpty()) {
                            Toast.makeText(ContactsView.this.activity, "通讯录里还没有好友在用", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(int urlOrdinal, Throwable e) {
                        // Dismissed before the base handler runs, so a failed lookup doesn't leave
                        // the dialog showing.
                        loading.dismiss();
                        super.onError(urlOrdinal, e);
                    }
                });
    }

    private void readContacts() {
        // Columns follow the projection: index 0 is the name, 1 is the number.
        Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String number = cursor.getString(1);
            if (number == null) {
                continue;
            }
            // Keeps the digits only and drops the country code, e.g. "+86 138-0000-0000".
            number = number.replaceAll("[^0-9]", "");
            // Only a 13-digit number starting with 86 loses its prefix. Eleven-digit local numbers
            // and other lengths are kept as they are.
            if (number.length() == 13 && number.startsWith("86")) {
                number = number.substring(2);
            }
            if (number.length() > 0) {
                // A number listed under two contacts keeps the name read last.
                names.put(number, cursor.getString(0));
            }
        }
        cursor.close();
    }

    private void invite(final long userId) {
        // The button stays visible until a success, so each tap sends its own request.
        loading.show();
        RenrirexApi.addEventMember(String.valueOf(userId), activityInfo.getActivityId(), new HttpResponseHandler() {
            @Override
            public void onSuccess(int urlOrdinal, String result) {
                loading.dismiss();
                try {
                    // Only _c equal to 1 counts. Any other value or a parse failure falls through
                    // to the 邀请失败 toast.
                    if (new JSONObject(result).getInt("_c") == 1) {
                        invited.add(userId);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(activity, "邀请成功", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Toast.makeText(activity, "邀请失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int urlOrdinal, Throwable e) {
                loading.dismiss();
                super.onError(urlOrdinal, e);
            }
        });
    }
}
