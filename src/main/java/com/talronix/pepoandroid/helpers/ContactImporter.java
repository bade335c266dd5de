package com.talronix.pepoandroid.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactImporter {

    /**
     * onFinished means there was nothing to upload, and onResult passes on the server reply.
     */
    public interface ImportCallback {
        void onFinished();
        void onResult(JSONObject response);
    }
    /**
     * Stops overlapping runs from sharing the static countryCode and invalidNumbers state. Every
     * return after it is set clears it again.
     */
    private static boolean importRunning;

    private static ImportCallback listener;
    private static int countryCode;
    /**
     * Filled by parsePhone and turned into JSON by buildInvalidContacts.
     */
    private static ArrayList<String> invalidNumbers = new ArrayList<>();

    public static String importContacts(String fromActivity) {
        return importContactsWithTracking(fromActivity, null);
    }

    /**
     * Returns "already_running", "success" or "Exception err". "success" means the upload was
     * queued, not that it finished.
     */
    public static String importContactsWithTracking(String fromActivity, JSONObject pepoEventData) {
        try {
            if (importRunning) {
                return "already_running";
            }

            importRunning = true;

            // Toast needs a Looper thread. Posting to the main looper lets this method run on a
            // background thread.
            if (fromActivity.equals("view")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Toast.makeText(AppGlobals.application, AppGlobals.application.getResources().getString(R.string.async_contacts_import_started), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // Must be set before buildPhoneContacts runs, because parsePhone reads this dial code
            // to interpret numbers that lack a country prefix.
            countryCode = UserPreferences.getInstance().getDialCode();

            JSONArray jsonArray = buildPhoneContacts();
            JSONArray emailArray = buildEmailContacts();

            // onFinished fires only on this path. When data is sent, the listener hears back
            // through onResult instead.
            if (jsonArray.length() == 0 && emailArray.length() == 0) {
                if (listener != null)
                    listener.onFinished();
                importRunning = false;
                invalidNumbers.clear();

                return "success";
            } else {
                JSONObject dataToSend = new JSONObject();
                // Any other caller sends no "ref".
                if (fromActivity.equalsIgnoreCase("signup")) {
                    dataToSend.put("ref", "signUp.abContact");
                } else  if (fromActivity.equalsIgnoreCase("pepoContact")) {
                    dataToSend.put("ref", "pepoContact.abContact");
                }

                if (ContactsErrorFlag.isEnabled()) {
                    Log.d("Error contacts flag","Set : True");
                    // Reads the numbers that parsePhone rejected during buildPhoneContacts above,
                    // so this must stay after that call.
                    dataToSend.put("invalid_contact_details",new JSONArray(buildInvalidContacts()));
                }

                // Only a "view" caller asks the server to run fully async.
                int runFullyAsync = fromActivity.equals("view") ? 1 : 0;
                if (jsonArray.length() > 0)
                    dataToSend.put("contact_details", jsonArray);

                if (emailArray.length() > 0)
                    dataToSend.put("contact_emails", emailArray);

                dataToSend.put("run_fully_async", runFullyAsync);

                if (pepoEventData != null) {
                    pepoEventData.put("action", "sync_complete");
                    pepoEventData.put("user_id", AppGlobals.preferences.getInt("user_id", 0));
                    dataToSend.put("tracking_data", pepoEventData);
                    dataToSend.put("event_name", "pepo_be_event");
                }

                VolleyManager.getRequestQueue().add(new ApiJsonRequest(Request.Method.POST,
                        "api/v1/user/import-contacts", dataToSend, null, createUploadListener(), null));
                // The flag only covers building and queueing. It is cleared before the server
                // replies.
                importRunning = false;

                // The rejected list is emptied here, and also on the empty and exception paths.
                invalidNumbers.clear();
                return "success";
            }

        } catch (Exception ex) {
            // A null fromActivity also ends up here and returns "Exception err".
            ex.printStackTrace();
            importRunning = false;
            invalidNumbers.clear();
            return "Exception err";
        }
    }

    private static Response.ResponseListener<JSONObject> createUploadListener() {
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onUploadResponse(response);
            }

            public void onUploadResponse(JSONObject response) {
                try {
                    Log.d("UploadContact Res:", response.toString());
                    handleUploadResponse(response);
                    if (listener != null)
                        listener.onResult(response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    public static void handleUploadResponse(JSONObject response){
        try {
            if (response.getBoolean("success")) {
                int totalAddress = response.getJSONObject("data").optInt("total_contacts_on_pepo");
                AppGlobals.preferencesEditor.putInt("total_contacts_on_pepo", totalAddress);

                // optInt gives 0 when the key is missing, and that 0 is stored too.
                long lastSyncNum = response.getJSONObject("data").optInt("address_book_last_synced_at");
                AppGlobals.preferencesEditor.putLong("address_book_last_synced_at", lastSyncNum);
                AppGlobals.preferencesEditor.commit();
            } else {
                // A failure reply without "err.msg" throws and is only logged, so no toast
                // appears.
                Toast.makeText(AppGlobals.application, response.getJSONObject("err").getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }catch (JSONException je){
            je.printStackTrace();
        }
    }


    private static JSONArray buildPhoneContacts() {
        JSONArray jsonArray = new JSONArray();

        try {
            ContentResolver cr = AppGlobals.application.getContentResolver();
            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if (pCur != null) {
                while (pCur.moveToNext()) {
                    // The per-row catch means one bad row is skipped instead of ending the loop.
                    try {
                        String phone = pCur.getString(
                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        String name = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        PhoneInfo pInfo = ContactImporter.parsePhone(phone, countryCode);
                        // Turns the dial code into a region for E.164 formatting. For example,
                        // dial code 1 gives "US", and a local number then formats as
                        // "+14155550123".
                        String regionCode = phoneUtil.getRegionCodeForCountryCode(countryCode);

                        if (pInfo != null) {

                            JSONObject entry = new JSONObject();

                            entry.put("phone_no", pInfo.getPhoneNumber());
                            entry.put("dialing_code", pInfo.getCountryCode());
                            Phonenumber.PhoneNumber number = phoneUtil.parse(phone, regionCode);
                            String phoneNumberE164 = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
                            entry.put("e164_phone_number", phoneNumberE164);
                            Log.d("SilentContactsImport", "Adding valid contact: " + entry);
                            jsonArray.put(entry);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                pCur.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonArray;
    }

    public static JSONArray buildEmailContacts() {
        JSONArray emailsArray = new JSONArray();
        HashSet<String> emailSet = new HashSet<>();
        ContentResolver cr = AppGlobals.application.getContentResolver();
        String[] columns = {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,  // Email address
                ContactsContract.CommonDataKinds.Email.CONTACT_ID // Contact ID
        };

        // A NULL address also fails NOT LIKE '', so email below is never null. The sort puts real
        // names before names that are addresses.
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, columns,
                ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''", null,
                // Contacts whose display name is not an email address come first
                "CASE WHEN " + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                        ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + ", " +
                        ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE");

        if (cur != null && cur.moveToFirst()) {
            do {
                // Indexes 1 and 3 follow the order of the columns array.
                String displayName = cur.getString(1);
                String email = cur.getString(3);  // Email address

                // Check for duplicates and skip if already added
                if (!emailSet.add(email.toLowerCase())) {
                    // Duplicate found, skip this email
                    continue;
                }

                emailsArray.put( email);

            } while (cur.moveToNext());
        }

        if (cur != null) {
            cur.close();
        }

        return emailsArray;
    }


    private static ArrayList<JSONObject> buildInvalidContacts() {

        ArrayList<JSONObject> inValidNumbers = new ArrayList<>();
        for (String entry : invalidNumbers) {
            try {
                JSONObject inValidContant = new JSONObject();
                inValidContant.put("phone_no", entry);
                inValidNumbers.add(inValidContant);
            }catch (JSONException je){
                je.printStackTrace();
            }
        }
        return inValidNumbers;
    }

    public static class PhoneInfo {
        String phoneNumber;
        int countryCode;
        String typeName;
        int typeCode;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public int getCountryCode() {
            return countryCode;
        }

        public PhoneInfo(String pNumber, int countryCode, PhoneNumberUtil.PhoneNumberType type) {
            this.phoneNumber = pNumber;
            this.countryCode = countryCode;
            applyPhoneType(type);
        }

        public int getTypeCode() {
            return typeCode;
        }

        public String getTypeName() {
            return this.typeName;
        }

        /**
         * A type not listed here leaves typeName null and typeCode 0, the same code as FIXED_LINE.
         */
        private void applyPhoneType(PhoneNumberUtil.PhoneNumberType type) {
            switch (type) {
                case FIXED_LINE:
                    this.typeName = "FIXED_LINE";
                    this.typeCode = 0;
                    break;
                case MOBILE:
                    this.typeName = "MOBILE";
                    this.typeCode = 1;
                    break;
                case FIXED_LINE_OR_MOBILE:
                    this.typeName = "FIXED_LINE_OR_MOBILE";
                    this.typeCode = 2;
                    break;
                case TOLL_FREE:
                    this.typeName = "TOLL_FREE";
                    this.typeCode = 3;
                    break;
                case PREMIUM_RATE:
                    this.typeName = "PREMIUM_RATE";
                    this.typeCode = 4;
                    break;
                case SHARED_COST:
                    this.typeName = "SHARED_COST";
                    this.typeCode = 5;
                    break;
                case VOIP:
                    this.typeName = "VOIP";
                    this.typeCode = 6;
                    break;
                case PERSONAL_NUMBER:
                    this.typeName = "PERSONAL_NUMBER";
                    this.typeCode = 7;
                    break;
                case PAGER:
                    this.typeName = "PAGER";
                    this.typeCode = 8;
                    break;
                case UAN:
                    this.typeName = "UAN";
                    this.typeCode = 9;
                    break;
                case VOICEMAIL:
                    this.typeName = "VOICEMAIL";
                    this.typeCode = 10;
                    break;
                case UNKNOWN:
                    this.typeName = "UNKNOWN";
                    this.typeCode = -1;
                    break;
            }
        }
    }

    /**
     * Returns null for unparsable or invalid numbers and records each one in invalidNumbers, so
     * callers skip the null.
     */
    public static PhoneInfo parsePhone(String phone, int countryCodeAsNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String iso2 = phoneUtil.getRegionCodeForCountryCode(countryCodeAsNumber);

        try {
            Phonenumber.PhoneNumber number = phoneUtil.parse(phone, iso2);

            final boolean isValid = phoneUtil.isValidNumber(number);
            final PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(number);

            if (isValid) {
                return new PhoneInfo(String.valueOf(number.getNationalNumber()), number.getCountryCode(), type);
            }   else
            {
                invalidNumbers.add(String.valueOf(number.getNationalNumber()));
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Unparsable input is stored as the region code followed by the raw text, e.g. "US" +
            // "555-01" gives "US555-01".
            invalidNumbers.add(iso2 + phone);
            return null;
        }
    }

    /**
     * Only one listener is held, and a new one replaces the old.
     */
    public static void setListener(ImportCallback callback) {
        listener = callback;
    }

}
