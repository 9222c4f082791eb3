/*
 * Offers and redeems a server-granted day bonus for a logged-in user. requestBonus asks the server
 * for a bonus count, and showBonusDialog shows a dialog when that count is positive. Accepting the
 * dialog calls acceptBonus, which reports the use to the server and, on an "ok" reply, stores the
 * new expiry time from the reply and shows a toast. AppManager state is shared throughout:
 * loggedIn gates the first request, and its instance's typeface styles the dialog text.
 * loadEncryptedStringList is separate: it decrypts an embedded RC4-encrypted hex string and
 * returns its "jbs" array, which may be empty or partial if a step fails.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dreamarr.oio.org.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusHelper {
    /**
     * Does nothing when AppManager.loggedIn is false. The reply is handled later through the
     * success callback, so this method returns before any dialog appears.
     */
    public static void requestBonus(final Context context) {
        if (AppManager.loggedIn) {
            ServerApi.fetchBonus(new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
                @Override
                public void handle(JSONObject response) {
                    // A reply without "bonusDays" is ignored silently. The value is read as a
                    // string and parsed, so "3" gives 3; a non-numeric value is caught and only
                    // logged.
                    if (response != null && response.has("bonusDays")) {
                        try {
                            showBonusDialog(context, Integer.parseInt(response.getString("bonusDays")));
                        } catch (NumberFormatException exc) {
                            exc.printStackTrace();
                        } catch (JSONException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
            }));
        }
    }

    /**
     * A count of zero or below shows nothing. The context must be an Activity, because the
     * isFinishing check casts it, and any other Context type would throw ClassCastException there.
     */
    protected static void showBonusDialog(final Context context, int bonusDays) {
        if (bonusDays > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.user_bonus_title);
            builder.setCancelable(true);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_user_bonus, null);
            ((TextView) view.findViewById(R.id.userBonusSubTitle)).setTypeface(AppManager.instance.getTypeface());
            TextView textView = (TextView) view.findViewById(R.id.userBonusValue);
            textView.setTypeface(AppManager.instance.getTypeface());
            // bonusDays is substituted into the user_bonus_content format string, so that resource
            // needs a placeholder that accepts an int.
            textView.setText(String.format(context.getString(R.string.user_bonus_content), bonusDays));
            builder.setView(view);
            // The empty listener only closes the dialog, so the bonus is left unaccepted.
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    acceptBonus(context);
                }
            });
            // Showing is skipped when the activity is finishing, since its window may no longer
            // take a dialog; in that case the offer is simply dropped for this call.
            if (!((Activity) context).isFinishing()) {
                builder.create().show();
            }
        }
    }

    protected static void acceptBonus(final Context context) {
        // The expiry is not changed locally when the user accepts; it changes only from the
        // server's reply to this request.
        ServerApi.fetchBonusUsage(new AioJsonResponseHandler(new AioJsonResponseHandler.SuccessCallback() {
            @Override
            public void handle(JSONObject response) {
                try {
                    // "res" is compared case-insensitively, so "OK" also counts. A missing "res"
                    // or "userExpire" throws JSONException, which is caught and logged, and then
                    // neither the expiry update nor the toast happens.
                    if (response != null && response.getString("res").equalsIgnoreCase("ok")) {
                        // The reply's userExpire value is passed as a long straight to
                        // setExpiryMillis.
                        AppManager.setExpiryMillis(response.getLong("userExpire"));
                        Toast.makeText(context, R.string.reward_accepted, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException exc) {
                    exc.printStackTrace();
                }
            }
        }));
    }

    // Decrypts the bundled hex blob and returns the entries of its "jbs" array.
    public static List<String> loadEncryptedStringList() {
        List<String> constantList = new ArrayList<String>();
        // The key is built from literal pieces, and its bytes in the platform default charset form
        // the RC4 key.
        String keyString = new StringBuilder("icome").append("").append("igo").toString();
        byte[] keyBytes = keyString.getBytes();
        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "RC4");
        try {
            // ARCFOUR is a stream cipher without padding, so the decrypted output is as long as
            // the input bytes. Hex.decodeHex gives one byte for every two hex digits.
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] decoded = cipher.doFinal(Hex.decodeHex(
                    "b8f2dc247aa5e6b988e0e1358dbfaa2271ba1ad8bff95781cfb016592defa9302205d1a243ec8623d08cb868423f0c9ebabd1d0d5b3852e0aae29e5c6d9fd5ac709ee64b1a730737bf214acf0cf02efeaad98ada2dcf83ad414cb626912b50e8617b4360d1906f58e7324e52ea6baa2773df2d7a3b82c439684b7e7c9a3020aba9cfd0df5df11bc570bb2ef94ebc3fc092ec4da1967ce89a5fc732abe2f56aa2f9c48c0405975c34efa9684dc42bc924842f073979f812f9d86d4217507928a098f9c4f978880cd7ce3d73e46ff0f206f0f2efcc90a59acdbab06ed67fe4b37a005a5f301c208b3d4540ad55181cc4b75cf5c62d51e86bec114d478c55271258b9dd37462d3915326cb3a5737bca0f377911ad726ab0bce9c9036598f6df37c5a205812b8cf8b8043338ba0403a3401ef33bdd079ca0637f2eeaec3aa66a756159f7d1b3659402151c753a0b57a040c5eb43fc714bd3cffa15289adb2e7651e60f961aa875ee1b6adf280a94d194082aafb56b1c7f8d635a49948051f4a46fca729a1b7f9862e8e3823d5d04694531eee218233d86d5bbfa25fa16f92149306807291c1ee93ad648b105344df08693f4a1108e478040f53c37def146de5cb77ed0c7163a04c15bb28129def02cbd88144eee8d0f1cc0a433da90023f749ba7cb3e0be66f4b6bbf6d2a0dbb23aca7b7bea1859d7d039b464a4dfb0b1361b22e6dfd97db373b225c1616a150a1c80e612090bbd0b9df552b458b133bc6bb410c09f949d33dcdcd9af747bef023266c550701e32a67e7dc9cd0e5e72c6f41ded9594ab8c4b9e7cfc94849".toCharArray()
            ));

            // The decrypted bytes are read as text in the default charset and must form a JSON
            // object. If it has no "jbs" member, get returns null, and the resulting
            // NullPointerException falls to the general catch.
            JsonObject jsonObject = new JsonParser().parse(new String(decoded)).getAsJsonObject();
            for (JsonElement element : jsonObject.get("jbs").getAsJsonArray()) {
                // Each element is converted with getAsString. An element that is not a primitive
                // throws, which ends the loop and keeps the entries added so far.
                constantList.add(element.getAsString());
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return constantList;
    }
}
