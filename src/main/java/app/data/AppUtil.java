package app.data;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import elraro.sms.DetailSMS;
import elraro.sms.MainActivity;
import elraro.sms.MyService;
import elraro.sms.Nastaveni;
import elraro.sms.OdeslatSMS;
import elraro.sms.Pin;
import elraro.sms.PinZmena;
import elraro.sms.PlatnostAplikace;
import elraro.sms.PrehledSMS;
import elraro.sms.PrijemciSMS;
import elraro.sms.R;
import elraro.sms.SMSDeliveredReceiver;
import elraro.sms.SMSSentReceiver;
import elraro.sms.ElraRo;
import elraro.sms.StaraVerze;

public class AppUtil {

    /**
     * keyPart1–3 feed deriveKey(). Changing any of them makes strings from encrypt() unreadable.
     */
    public static String keyPart1 = "3d";
    public static String keyPart2 = "fwe8wam3";
    public static String keyPart3 = "53";
    public static String deviceSeed;
    public static String accountPrefix = "";

    public static boolean hasPendingNotice;
    public static boolean pinLocked;
    public static boolean dataLoaded;
    public static boolean installPermissionPending;
    public static boolean logoutPending = false;

    public static boolean fetchAllRequested;
    /**
     * The default equals the pause sendSms() computes for a 1-part message: 1 × 2 + 3.
     */
    public static int retryDelaySeconds = 5;
    public static int dataLoadCount = 0;
    public static boolean saveRequested = false;

    public static boolean alertOnSend = true;
    public static boolean loadFailed;
    public static boolean loadSucceeded;
    public static boolean introShown = false;
    public static boolean pinTimerArmed = false;
    public static boolean shortRetry = false;
    public static boolean tokenEncrypted = false;
    public static boolean checkedOnce;
    public static boolean phonePermissionAsked;
    public static boolean syncRequested;

    public static int screenWidthOverride;
    public static boolean loggedIn = false;
    public static boolean pinScreenPending = false;
    public static String authToken = "";
    public static String userLogin = "";
    public static int messageCounter = 1;
    public static int fontStep = 1;
    public static boolean ackPending = false;
    public static String pendingLog = "";

    public static boolean firstRun = true;
    public static Calendar lastSyncTime = Calendar.getInstance();
    public static Calendar pinTimeout = Calendar.getInstance();
    public static Calendar retryTimer = Calendar.getInstance();
    public static Calendar nextSyncTime = Calendar.getInstance();
    public static Calendar nextFetchTime = Calendar.getInstance();

    public static int smsKeyCounter = 0;
    public static int recordSeq = 0;
    public static Calendar nextSendTime = Calendar.getInstance();

    public static String accountLabel = "";
    public static String quotaValue = "";
    public static String accountStatus = "";
    public static String pinHash = "";
    public static String ownNumber = "";
    public static int simSubscriptionId = 0;
    public static int errorCounter = 0;
    public static int sentCounter = 0;
    public static Date expiryDate = null;

    public static int screenHeightOverride;
    public static boolean optionA = true;
    public static boolean optionB = true;
    public static boolean selectWholeGroup = true;
    /**
     * Eleven slots. resetState() recreates the same size, and readMainData() keeps at most this
     * many.
     */
    public static String[] pendingPhones = {"", "", "", "", "", "", "", "", "", "", ""};

    public static Date syncDate0 = null;
    public static int syncCount0 = 0;
    public static Date syncDate1 = null;
    public static int syncCount1 = 0;
    public static Date syncDate2 = null;
    public static int syncCount2 = 0;
    public static Date syncDate3 = null;
    public static int syncCount3 = 0;
    public static Date syncDate4 = null;
    public static int syncCount4 = 0;

    public static String iccId1 = "";
    public static String iccId2 = "";
    public static int subId1 = -1;
    public static int subId2 = -1;

    public static boolean badTokenSeen = false;
    public static Date lastResponseTime = new Date();

    public static KeyPair keyPair;
    public static PublicKey publicKey;
    public static PrivateKey privateKey;
    public static PublicKey serverPublicKey;
    public static String encryptionKey;
    public static String ivBase64;
    public static Context appContext;
    public static Activity currentActivity;
    public static Activity pendingActivity;
    public static Activity dialogActivity;
    public static Profile activeSmsRecord;
    /**
     * -1 means no SMS is being sent.
     */
    public static int activeSmsKey = -1;
    public static int extraDelaySeconds = 0;
    public static List<RecipientEntry> recipientEntries = new ArrayList<>();
    public static boolean activityStarting = false;
    public static String lastError = "";
    public static Toast currentToast = null;

    public static boolean syncNeeded = false;
    public static boolean outboxChanged = false;
    public static boolean inboxChanged = false;
    public static boolean contactsChanged = false;
    public static boolean progressVisible;
    public static boolean sendQueueDirty = false;
    public static boolean sendInProgress;
    public static boolean taskRunning;

    public static int syncFailures = 0;
    public static boolean serviceDisabled = false;
    public static boolean serviceSuppressed = false;

    public static Typeface regularFont;
    public static Typeface mediumFont;
    public static Typeface boldFont;
    public static Typeface blackFont;
    public static boolean updateDownloading = false;
    public static File updateFile;
    /**
     * Must match the "0.apk" that UpdateDownloader writes below API 24.
     */
    public static String updateFileName = "0.apk";

    public static int saveVersion = 16;

    /**
     * Three-character prefixes that isValidPrefix() checks against 9-character numbers.
     */
    public static String[] validPrefixes = new String[]{
            "601","602","603","604","605","606","607","608",
            "702","703","704","705",
            "720","721","722","723","724","725","726","727","728","729",
            "730","731","732","733","734","735","736","737","738","739",
            "770","771","772","773","774","775","776","777","778","779",
            "790","792","799","797","799"};

    public static String logMessage = "";
    public static boolean reloadPending = false;
    public static boolean initialized = false;
    public static int RETRIEVED_FLAG = 14;
    /**
     * Endpoint names are appended directly, so the trailing slash is required.
     */
    public static String serverUrl = "https://sms-service.example/";

    /**
     * Writes the older copy of each file pair. The newer copy stays on disk as a backup until the
     * next call.
     */
    public static void saveAllFiles() {
        writeFile(null, getWriteFileName("data"));
        writeFile(null, getWriteFileName("f0"));
        writeFile(null, getWriteFileName("f1"));
        writeFile(null, getWriteFileName("f2"));
        writeFile(null, getWriteFileName("f3"));
        writeFile(null, getWriteFileName("f4"));
        writeFile(null, getWriteFileName("f5"));
        writeFile(null, getWriteFileName("f6"));
    }

    /**
     * Serialises one file, chosen by its exact name. Each list file holds version 0, the count,
     * then one record per item. A record that throws ends the loop silently, so the file holds
     * fewer records than its count, and the reader then fails on that copy.
     */
    public static void writeFile(Context context, String str) {
        try {
            FileOutputStream fos;
            // Context order: current activity first, then the argument, then appContext.
            if (currentActivity != null)
                fos = currentActivity.openFileOutput(str, Context.MODE_PRIVATE);
            else {
                if (context == null) context = appContext;
                fos = context.openFileOutput(str, Context.MODE_PRIVATE);
            }
            ObjectOutputStream outputStream = new ObjectOutputStream(fos);
            // Pair → content: data main state, f0 serverQueue, f1 groups, f2 contacts, f3
            // categories, f4 profiles, f5 employees, f6 distributionLists.
            if (str.equals("data0.dat") || str.equals("data1.dat")) {
                writeMainData(outputStream);
            } else if (str.equals("f00.dat") || str.equals("f01.dat")) {
                try {
                    outputStream.writeObject(0);
                    outputStream.writeObject(DataStore.serverQueue.size());
                    for (StoredState state : DataStore.serverQueue) {
                        state.writeState(outputStream);
                    }
                } catch (Exception ex) {
                }
            } else if (str.equals("f10.dat") || str.equals("f11.dat")) {
                try {
                    outputStream.writeObject(0);
                    outputStream.writeObject(DataStore.groups.size());
                    for (ReportRecord identifier : DataStore.groups) {
                        identifier.writeTo(outputStream);
                    }
                } catch (Exception ex) {
                }
            } else if (str.equals("f20.dat") || str.equals("f21.dat")) {
                try {
                    outputStream.writeObject(0);
                    outputStream.writeObject(DataStore.contacts.size());
                    for (MessageRecord messageRecord : DataStore.contacts) {
                        messageRecord.writeTo(outputStream);
                    }
                } catch (Exception ex) {
                }
            } else if (str.equals("f30.dat") || str.equals("f31.dat")) {
                writeCategories(outputStream);
            } else if (str.equals("f40.dat") || str.equals("f41.dat")) {
                writePendingSms(outputStream);
            } else if (str.equals("f50.dat") || str.equals("f51.dat")) {
                try {
                    outputStream.writeObject(0);
                    outputStream.writeObject(DataStore.employees.size());
                    for (ExtendedContactRecord extendedContactRecord : DataStore.employees) {
                        extendedContactRecord.writeTo(outputStream);
                    }
                } catch (Exception ex) {
                }
            } else if (str.equals("f60.dat") || str.equals("f61.dat")) {
                try {
                    outputStream.writeObject(0);
                    outputStream.writeObject(DataStore.distributionLists.size());
                    for (ContactRecord contactRecord : DataStore.distributionLists) {
                        contactRecord.writeTo(outputStream);
                    }
                } catch (Exception ex) {
                }
            }
            outputStream.close();
            fos.close();
            // Set after any successful write, so loadAllData() won't replace in-memory state with
            // what is on disk.
            dataLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.toString();
            if (currentActivity != null) {
                currentActivity.deleteFile(str);
                return;
            }
            if (context != null) {
                context.deleteFile(str);
                return;
            }
        }
    }

    /**
     * The field order is the file format, and readMainData() reads the same sequence. New fields
     * go at the end, with a version check on the read side. The version written here is 17.
     */
    public static void writeMainData(ObjectOutputStream objectOutputStream) {
        try {
            objectOutputStream.writeObject(17);
            objectOutputStream.writeObject(deviceSeed);
            // Stored as tokenEncrypted. readMainData() keystore-decrypts encryptionKey whenever
            // this is true, and here it depends only on the API level.
            objectOutputStream.writeObject(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
            String encryptionKeyForSave = encryptionKey;
            // From API 23 the key is wrapped under the Android keystore alias "ELRARO";
            // decryptWithKeystore() must use the same alias. If wrapping throws, the plain key is
            // written.
            if (encryptionKeyForSave != null && !encryptionKeyForSave.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeystoreCipher keystoreCipher = new KeystoreCipher();
                try {
                    String encrypted = Base64.encodeToString(keystoreCipher.encrypt("ELRARO", encryptionKeyForSave), Base64.DEFAULT);
                    // ivBase64 is replaced with this encryption's IV before it is written below,
                    // because the GCM decrypt needs exactly that IV.
                    ivBase64 = Base64.encodeToString(keystoreCipher.iv, Base64.DEFAULT);
                    encryptionKeyForSave = encrypted;
                } catch (Exception e) {
                }
            }
            objectOutputStream.writeObject(ivBase64);
            objectOutputStream.writeObject(encryptionKeyForSave);
            objectOutputStream.writeObject(authToken);
            objectOutputStream.writeObject(userLogin);
            objectOutputStream.writeObject(accountPrefix);
            objectOutputStream.writeObject(loggedIn);
            objectOutputStream.writeObject(messageCounter);
            objectOutputStream.writeObject(pendingLog);
            objectOutputStream.writeObject(ackPending);
            objectOutputStream.writeObject(lastSyncTime.getTime());
            objectOutputStream.writeObject(nextSyncTime.getTime());
            objectOutputStream.writeObject(fontStep);
            objectOutputStream.writeObject(introShown);
            objectOutputStream.writeObject(alertOnSend);

            String publicKeyForSave = null;
            if (publicKey != null)
                publicKeyForSave = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));

            objectOutputStream.writeObject(publicKeyForSave);

            String privateKeyForSave = null;
            if (privateKey != null)
                privateKeyForSave = new String(Base64.encode(privateKey.getEncoded(), Base64.DEFAULT));

            objectOutputStream.writeObject(privateKeyForSave);
            objectOutputStream.writeObject(smsKeyCounter);
            objectOutputStream.writeObject(recordSeq);
            objectOutputStream.writeObject(hasPendingNotice);
            objectOutputStream.writeObject(nextSendTime.getTime());
            objectOutputStream.writeObject(syncDate0);
            objectOutputStream.writeObject(syncDate1);
            objectOutputStream.writeObject(syncDate2);
            objectOutputStream.writeObject(syncCount0);
            objectOutputStream.writeObject(syncCount1);
            objectOutputStream.writeObject(syncCount2);
            objectOutputStream.writeObject(accountLabel);
            objectOutputStream.writeObject(quotaValue);
            objectOutputStream.writeObject(pinHash);
            objectOutputStream.writeObject(ownNumber);
            objectOutputStream.writeObject(simSubscriptionId);
            objectOutputStream.writeObject(errorCounter);
            objectOutputStream.writeObject(sentCounter);
            objectOutputStream.writeObject(expiryDate);
            objectOutputStream.writeObject(optionA);
            objectOutputStream.writeObject(optionB);
            objectOutputStream.writeObject(selectWholeGroup);
            objectOutputStream.writeObject(accountStatus);
            // The length precedes the entries so readMainData() can consume all of them even if
            // the array size changes.
            objectOutputStream.writeObject(pendingPhones.length);
            for (String phone : pendingPhones) objectOutputStream.writeObject(phone);
            objectOutputStream.writeObject(syncDate3);
            objectOutputStream.writeObject(syncDate4);
            objectOutputStream.writeObject(syncCount3);
            objectOutputStream.writeObject(syncCount4);
            objectOutputStream.writeObject(lastResponseTime);
        } catch (Exception e2) {
            e2.getMessage();
        }
    }

    /**
     * Reverses encrypt(). The first 16 characters are the IV as ASCII text; the rest is the Base64
     * ciphertext. The key comes from deriveKey(), so userLogin, authToken and encryptionKey must
     * hold the values they had at encryption time. Returns "" for null, empty or undecryptable
     * input.
     */
    public static String decrypt(String hw) {
        String t = "";
        if (!(hw == null || hw.isEmpty())) {
            String sec = deriveKey();
            try {
                String _t = hw.substring(16);
                hw = hw.substring(0, 16);
                Cipher _c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                IvParameterSpec iv = new IvParameterSpec(hw.getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec(sec.getBytes("UTF-8"), "AES");
                _c.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                t = new String(_c.doFinal(Base64.decode(_t, Base64.DEFAULT)));
            } catch (Exception e) {
            }
        }
        return t;
    }

    /**
     * Output is a 16-character IV text followed by the Base64 ciphertext. Returns "" for null or
     * empty input and on any failure.
     */
    public static String encrypt(String data) {
        String result = "";
        if (!(data == null || data.isEmpty())) {
            String secretKey = deriveKey();
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

                SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
                byte[] iv = new byte[cipher.getBlockSize()];
                sr.nextBytes(iv);
                String ivData = new String(Base64.encode(iv, Base64.DEFAULT), "UTF-8");
                // 16 random bytes give 24 Base64 characters. The first 16 are kept and used as
                // ASCII, giving the 16-byte IV that AES-CBC needs.
                ivData = ivData.substring(0, 16);
                IvParameterSpec ivSpec = new IvParameterSpec(ivData.getBytes("UTF-8"));

                SecretKeySpec skeySpec = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
                byte[] enc = cipher.doFinal(data.getBytes("UTF-8"));
                result = ivData + new String(Base64.encode(enc, Base64.DEFAULT), "UTF-8");

            } catch (Exception e) {
                e.toString();
                e.getMessage();

            }
        }
        return result;
    }

    public static void writeCategories(ObjectOutputStream objectOutputStream) {
        try {
            objectOutputStream.writeObject(0);
            objectOutputStream.writeObject(DataStore.categories.size());
            for (KeyValueEntry kv : DataStore.categories) {
                try {
                    objectOutputStream.writeObject(0);
                    objectOutputStream.writeObject(kv.key);
                    objectOutputStream.writeObject(kv.value);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the 16-character AES-128 key used by encrypt() and decrypt(). Changing any constant,
     * keyPart1–3, userLogin, authToken or encryptionKey makes earlier ciphertexts unreadable.
     */
    public static String deriveKey() {
        String str = "";
        // computeSeed(7) is 16 and computeSeed(12) - 38 is 106. A non-numeric userLogin adds
        // computeSeed(0), which is 0.
        String base = "bxsfe4sfqw5Kna0g6dQxhfzruFxqw3dg8" +
                computeSeed(7) + "ML6AFLxDmnzQdamS6de7KQVky" +
                (computeSeed(12) - 38) +
                computeSeed(parseIntSafe(userLogin));

        // sha256Base64() output ends with a newline, and that newline is part of the hashed text.
        String combined = "f125e8863aae6a21"
                + sha256Base64(base + userLogin + keyPart3 + "c" + keyPart2 + authToken + keyPart1
                + (keyPart1 + keyPart3) + encryptionKey)
                + "ddb0ee23470d7f9e";
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(combined.getBytes("UTF-8"));
            str = toHex(hash);
        } catch (Exception e) {
        }

        // toHex() output starts with "0x", so the key is "0x" plus the first 14 hex digits: 16
        // ASCII bytes.
        return str.substring(0, 16);
    }

    /**
     * Writes data2.dat: version 0, token, login, prefix, loggedIn, then both keys or two nulls.
     * The keys are written only as a pair.
     */
    public static void saveSession() {
        try {
            FileOutputStream fileOutputStream;
            if (currentActivity != null)
                fileOutputStream = currentActivity.openFileOutput("data2.dat", Context.MODE_PRIVATE);
            else {
                fileOutputStream = appContext.openFileOutput("data2.dat", Context.MODE_PRIVATE);
            }

            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(0);
            objectOutputStream.writeObject(authToken);
            objectOutputStream.writeObject(userLogin);
            objectOutputStream.writeObject(accountPrefix);
            objectOutputStream.writeObject(loggedIn);

            String str1 = null;
            String str2 = null;
            if (publicKey != null && privateKey != null) {
                str1 = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
                str2 = new String(Base64.encode(privateKey.getEncoded(), Base64.DEFAULT));
            }
            objectOutputStream.writeObject(str1);
            objectOutputStream.writeObject(str2);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Runs one download at a time; a second call only shows a wait message. Any earlier file is
     * deleted before downloading.
     */
    public static void startUpdateDownload() {
        if (currentActivity == null) return;
        String str;
        if (!updateDownloading) {
            deleteUpdateFile();
            updateDownloading = true;
            UpdateDownloader updateDownloader = new UpdateDownloader(getUpdateUri().getPath(),
                    serverUrl + "app_aktualizace.php");
            updateDownloader.listener = new UpdateDownloader.ProgressListener() {
                public void onFinished() {
                    boolean a = false;
                    // Install permission is checked with canRequestPackageInstalls() from API 26,
                    // and with the install_non_market_apps setting below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (currentActivity.getPackageManager().canRequestPackageInstalls()) {
                            a = true;
                        }
                    } else {
                        try {
                            int result = Settings.Secure.getInt(currentActivity.getContentResolver(),
                                    "install_non_market_apps");
                            if (result == 1) a = true;
                        } catch (Exception e) {

                        }
                    }
                    updateDownloading = false;
                    // Without the permission, API 26+ opens the unknown-sources settings page, and
                    // installPermissionPending makes checkPinTimer() install on return. Below API
                    // 26 the install is tried at once and retried there as well.
                    if (!a) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            installPermissionPending = true;
                            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:elraro.sms"));
                            currentActivity.startActivity(intent);
                        } else {
                            AppUtil.installUpdate();
                            installPermissionPending = true;
                        }
                    } else {
                        AppUtil.installUpdate();
                    }
                }

                public void onProgress(long percentage) {
                }
            };
            updateDownloader.start();
            str = "Stahuji aktualizaci, vyčkejte prosím";

        } else {
            str = "Vyčkejte prosím, probíhá stahování aktualizace";
        }

        AppUtil.showToast(str);
    }

    /**
     * Reads the sequence written by writeMainData(). Fields added in later versions are read only
     * when version is high enough. Every other read is unconditional, so its order must match the
     * writer exactly.
     */
    public static boolean readMainData(ObjectInputStream inputStream) {
        boolean result = false;
        String str;
        int version;
        try {
            // The result depends on loadFailed, which this method never clears. Callers reset it
            // first, as loadDataFile() does.
            version = (int) inputStream.readObject();
            deviceSeed = (String) inputStream.readObject();
            tokenEncrypted = (boolean) inputStream.readObject();
            ivBase64 = (String) inputStream.readObject();
            // ivBase64, read just above, must be set before the keystore decrypt uses it.
            encryptionKey = (String) inputStream.readObject();
            if (tokenEncrypted)
                encryptionKey = decryptWithKeystore(encryptionKey);
            authToken = (String) inputStream.readObject();
            userLogin = (String) inputStream.readObject();
            accountPrefix = (String) inputStream.readObject();
            loggedIn = (boolean) inputStream.readObject();
            messageCounter = (int) inputStream.readObject();
            str = (String) inputStream.readObject();
            if (str == null) str = "";
            pendingLog = str;
            ackPending = (boolean) inputStream.readObject();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) inputStream.readObject());
            lastSyncTime = calendar;
            if (version >= 3) {
                calendar = Calendar.getInstance();
                calendar.setTime((Date) inputStream.readObject());
                nextSyncTime = calendar;
            }
            fontStep = (int) inputStream.readObject();
            if (version >= 5) introShown = (boolean) inputStream.readObject();
            if (version >= 6) alertOnSend = (boolean) inputStream.readObject();

            str = (String) inputStream.readObject();
            String key = (String) inputStream.readObject();
            // Keys are restored only when both texts are present. A private key that fails to
            // parse stays null, and loadAllData() then treats the whole set as failed.
            if (!(key == null || str == null || key.isEmpty() || str.isEmpty())) {
                publicKey = parsePublicKey(str);
                PrivateKey loadedKey = null;
                try {
                    byte[] key2 = Base64.decode(key, Base64.DEFAULT);
                    PKCS8EncodedKeySpec pKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(key2);
                    loadedKey = KeyFactory.getInstance("RSA").generatePrivate(pKCS8EncodedKeySpec);
                } catch (Exception e) {
                }
                privateKey = loadedKey;
                keyPair = new KeyPair(publicKey, privateKey);
            }
            smsKeyCounter = (int) inputStream.readObject();
            recordSeq = (int) inputStream.readObject();
            hasPendingNotice = (boolean) inputStream.readObject();
            calendar = Calendar.getInstance();
            calendar.setTime((Date) inputStream.readObject());
            nextSendTime = calendar;
            syncDate0 = (Date) inputStream.readObject();
            syncDate1 = (Date) inputStream.readObject();
            syncDate2 = (Date) inputStream.readObject();
            syncCount0 = (int) inputStream.readObject();
            syncCount1 = (int) inputStream.readObject();
            syncCount2 = (int) inputStream.readObject();
            accountLabel = (String) inputStream.readObject();
            quotaValue = (String) inputStream.readObject();
            pinHash = (String) inputStream.readObject();
            ownNumber = (String) inputStream.readObject();
            simSubscriptionId = (int) inputStream.readObject();
            errorCounter = (int) inputStream.readObject();
            sentCounter = (int) inputStream.readObject();
            expiryDate = (Date) inputStream.readObject();
            optionA = (boolean) inputStream.readObject();
            optionB = (boolean) inputStream.readObject();
            selectWholeGroup = (boolean) inputStream.readObject();
            if (version >= 16)
                accountStatus = (String) inputStream.readObject();
            // Every stored phone is read to keep the stream aligned, but only the first
            // pendingPhones.length are kept.
            int size = (int) inputStream.readObject();
            int i = 0;
            while (i < size) {
                str = (String) inputStream.readObject();
                if (i < pendingPhones.length) pendingPhones[i] = str;
                i++;
            }

            syncDate3 = (Date) inputStream.readObject();
            syncDate4 = (Date) inputStream.readObject();
            syncCount3 = (int) inputStream.readObject();
            syncCount4 = (int) inputStream.readObject();
            if (version >= 9)
                lastResponseTime = (Date) inputStream.readObject();
            loadSucceeded = true;
        } catch (Exception e) {
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded) {
            result = true;
        }
        return result;
    }

    /**
     * Each entry carries its own version marker. A failed entry marks the load failed but is still
     * added, and reading continues.
     */
    public static boolean readCategories(ObjectInputStream inputStream) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.categories.clear();
        try {
            int version = (int) inputStream.readObject();
            int count = (int) inputStream.readObject();
            for (int i = 0; i < count; i++) {
                KeyValueEntry coreClass = new KeyValueEntry();
                try {
                    version = (int) inputStream.readObject();
                    coreClass.key = (String) inputStream.readObject();
                    coreClass.value = (String) inputStream.readObject();
                } catch (Exception e) {
                    loadFailed = true;
                }
                DataStore.categories.add(coreClass);
            }
            loadSucceeded = true;
        } catch (Exception e) {
            // On failure the module's sync mark is cleared so the next sync asks for all of it
            // again. The other list readers do the same for their own module.
            syncDate0 = null;
            syncCount0 = 0;
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded)
            result = true;
        return result;
    }

    public static boolean readServerQueue(ObjectInputStream inputStream) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.serverQueue.clear();
        try {
            int version = (int) inputStream.readObject();
            int count = (int) inputStream.readObject();
            for (int i = 0; i < count; i++) {
                StoredState state = new StoredState();
                state.readState(inputStream);
                DataStore.serverQueue.add(state);
            }
            loadSucceeded = true;
        } catch (Exception e) {
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded)
            result = true;
        return result;
    }

    // 0 = povoleno, 1 = lze znovu požádat, 2 = nutno povolit v nastavení systému
    public static int checkPermissionState(Activity activity, String permission) {
        // shouldShowRequestPermissionRationale() is also false before the first request, so a
        // permission never asked for is reported as 2. Below API 23 any denied permission is 2.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? !activity.shouldShowRequestPermissionRationale(permission) : true) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Unwraps a key stored by writeMainData(): AES-GCM with a 128-bit tag, keystore alias
     * "ELRARO", IV from ivBase64. Returns the input unchanged below API 23 and on any failure.
     */
    public static String decryptWithKeystore(String encryptedData) {
        String decryptedString = encryptedData;
        if (!(encryptedData == null || encryptedData.isEmpty()))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);

                    byte[] encrypted = Base64.decode(encryptedData, Base64.DEFAULT);
                    byte[] iv = Base64.decode(ivBase64, Base64.DEFAULT);

                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                    cipher.init(Cipher.DECRYPT_MODE,
                            ((KeyStore.SecretKeyEntry) keyStore.getEntry("ELRARO", null)).getSecretKey(), spec);
                    byte[] decrypted = cipher.doFinal(encrypted);
                    decryptedString = new String(decrypted, "UTF-8");
                } catch (Exception e) {
                    e.toString();
                }
            }
        return decryptedString;
    }

    /**
     * True when quotaValue parses to more than 1. "1" → false, "1.5" → true; empty or unparsable →
     * false.
     */
    public static boolean hasCredit() {
        String str = quotaValue;
        if (!(str == null || str.isEmpty())) {
            String str2 = quotaValue;
            double val = 0;
            try {
                val = Double.parseDouble(str2);
            } catch (Exception e) {
            }
            if (val > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * One sync round. Sends the token (RSA, hex) as data and the encrypted record list as data_1,
     * then applies the reply. Records end with "{\/}" and their fields are split by "{|}";
     * applyServerResponse() parses the reply with the same separators.
     */
    public static String sendSync() {

        String str = "data=" + rsaEncrypt(authToken, serverPublicKey, true) +
                "&data_1=";

        // A version record goes first in every request: app version, device name and API level.
        String str2 = "V{|}1.00{|}" + deviceModel() + "{|}" + Build.VERSION.SDK_INT + "{|}1{\\/}";

        if (logMessage != null && !logMessage.isEmpty()) {
            // logMessage is sent once and cleared. pendingLog, below, is not cleared here and goes
            // out on every sync while it is non-empty.
            str2 = str2 + "LOG{|}" + logMessage + "{\\/}";
            logMessage = "";
        }

        if (pendingLog != null && !pendingLog.isEmpty()) {
            str2 += "t{|}" + pendingLog + "{\\/}";
            ackPending = false;
        }

        if (fetchAllRequested) {
            str2 += "nacist{|}all{\\/}";
        } else {
            // A module with no local rows sends no date and count 0, so the server returns it in
            // full. Module numbers: 0 categories, 1 groups, 2 contacts, 3 distributionLists, 4
            // employees.
            if (DataStore.categories.size() == 0) {
                syncDate0 = null;
                syncCount0 = 0;
            }
            if (DataStore.groups.size() == 0) {
                syncDate1 = null;
                syncCount1 = 0;
            }
            if (DataStore.contacts.size() == 0) {
                syncDate2 = null;
                syncCount2 = 0;
            }
            if (DataStore.distributionLists.size() == 0) {
                syncDate3 = null;
                syncCount3 = 0;
            }
            if (DataStore.employees.size() == 0) {
                syncDate4 = null;
                syncCount4 = 0;
            }
            String str3 = str2 + "nacist{|}0{|}" + formatDate(syncDate0, "yyyy-MM-dd HH:mm:ss") + "{|}" + syncCount0 +
                    "{|}" + formatDate(syncDate1, "yyyy-MM-dd HH:mm:ss") + "{|}" + syncCount1 + "{|}" + formatDate(syncDate2, "yyyy-MM-dd HH:mm:ss") + "{|}" + syncCount2 +
                    "{|}" + formatDate(syncDate3, "yyyy-MM-dd HH:mm:ss") + "{|}" + syncCount3 + "{\\/}";

            // Module 4 goes in its own nacist record, after the record for modules 0–3.
            str2 = str3 + "nacist{|}4{|}" + formatDate(syncDate4, "yyyy-MM-dd HH:mm:ss") +
                    "{|}" + syncCount4 + "{\\/}";
        }

        // Walks backwards so remove(i) doesn't shift entries not yet visited. Entries with no
        // rounds left are dropped and syncNeeded is set; the rest start the round unmarked.
        for (int i = DataStore.serverQueue.size() - 1; i >= 0; i--) {
            StoredState queued = DataStore.serverQueue.get(i);
            if (queued.roundsLeft <= 0) {
                syncNeeded = true;
                DataStore.serverQueue.remove(i);
            } else {
                queued.inFlight = false;
            }
        }

        // Nejvýše 5 čekajících položek, celkem do 10000 znaků:
        int i = 0;
        for (int j = 0; j < DataStore.serverQueue.size(); j++) {
            StoredState queued = DataStore.serverQueue.get(j);
            // At most 5 entries go into one request. The 10000 limit is checked against the line
            // alone, without the appended id and separators. Entries left out are not marked
            // inFlight, so neither postForm() nor applyServerResponse() changes their roundsLeft.
            if (queued.line.length() + str2.length() <= 10000 && i < 5) {
                queued.inFlight = true;
                str2 = str2 + queued.line + "{|}" + queued.requestId + "{\\/}";
                i++;
            }
        }

        String str4 = postForm(str + encryptPayload(str2));

        // After 5 failed rounds with nothing queued, the round ends with an error dialog but is
        // otherwise closed like a success, which resets the progress state and the failure count.
        if (applyServerResponse(str4, false, false)
                || (ElraRo.failedSyncCount >= 5 && DataStore.serverQueue.size() == 0)) {
            if (ElraRo.failedSyncCount >= 5 && DataStore.serverQueue.size() == 0) {
                showAlert("Chyba spojení", "Došlo k chybě při pokusu o spojení se serverem, prosíme zkontrolujte připojení k internetu nebo opakujte dotaz později");
            }
            final Activity act = currentActivity;
            if (act != null) {
                act.runOnUiThread(new RestoreViewsTask());
            }
            fetchAllRequested = false;
            progressVisible = false;
            ElraRo.failedSyncCount = 0;
        }
        return str4;
    }

    /**
     * Turns <0>…</0>, <1>…</1> and <2>…</2> into medium, bold and black spans. Each pass rematches
     * the whole text after removing one tag pair, so every pair is handled. '.' does not match
     * line breaks, so a tag pair spanning lines stays as text.
     */
    public static Spanned applyFontTags(String str) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        // Medium
        Pattern p = Pattern.compile("<0>.*?</0>", Pattern.CASE_INSENSITIVE);

        boolean loop = false;
        while (!loop) {
            Matcher m = p.matcher(ssb.toString());
            if (m.find()) {
                Typeface font = null;
                if (mediumFont == null) {
                    try {
                        if (getContext() != null) {
                            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Medium.ttf");
                            mediumFont = font;
                        }
                    } catch (Exception e) {
                        e.toString();
                    }
                } else font = mediumFont;
                ssb.setSpan(new CustomTypefaceSpan(font), m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                // The closing tag (4 chars) is removed before the opening one (3 chars) so
                // m.start() still points at the right place. The inclusive span shrinks to cover
                // only the inner text.
                ssb.delete(m.end() - 4, m.end());
                ssb.delete(m.start(), m.start() + 3);
            } else {
                loop = true;
            }
        }

        // Bold
        p = Pattern.compile("<1>.*?</1>", Pattern.CASE_INSENSITIVE);

        loop = false;
        while (!loop) {
            Matcher m = p.matcher(ssb.toString());
            if (m.find()) {
                Typeface font = getBoldFont();
                ssb.setSpan(new CustomTypefaceSpan(font), m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.delete(m.end() - 4, m.end());
                ssb.delete(m.start(), m.start() + 3);
            } else {
                loop = true;
            }
        }

        // Black
        p = Pattern.compile("<2>.*?</2>", Pattern.CASE_INSENSITIVE);

        loop = false;
        while (!loop) {
            Matcher m = p.matcher(ssb.toString());
            if (m.find()) {
                Typeface font = null;
                if (blackFont == null) {
                    try {
                        if (getContext() != null) {
                            font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Black.ttf");
                            blackFont = font;
                        }
                    } catch (Exception e) {
                        e.toString();
                    }
                } else font = blackFont;
                ssb.setSpan(new CustomTypefaceSpan(font), m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                ssb.delete(m.end() - 4, m.end());
                ssb.delete(m.start(), m.start() + 3);
            } else {
                loop = true;
            }
        }

        return ssb;
    }

    /**
     * Refreshes the row for SMS key id on the detail or overview screen, matched by simple class
     * name, then starts MyService unless serviceSuppressed is set.
     */
    public static void scrollToSms(int id) {
        if (currentActivity != null) {
            if (currentActivity.getClass().getSimpleName().equals("DetailSMS")) {
                DetailSMS ds = (DetailSMS) currentActivity;
                if (ds.currentGroup != null) {
                    for (DetailSMS.SmsRow smsRow : ds.rowHolders) {
                        if (smsRow.smsId == id) {
                            for (ProfileEntry ci : ds.currentGroup.entries) {
                                if (ci.smsKey == id) {
                                    ds.updateRow(id, ds.statusOf(ci), ci);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            } else if (currentActivity.getClass().getSimpleName().equals("PrehledSMS")) {
                PrehledSMS ps = (PrehledSMS) currentActivity;
                for (PrehledSMS.RowHolder gi : ps.rows) {
                    // Each overview row covers a consecutive key range, as assigned in
                    // applyServerResponse().
                    if (id >= gi.firstSmsKey && id <= gi.lastSmsKey) {
                        ps.updateRowProgress(gi.profileId, gi);
                        break;
                    }
                }
            }

            if (serviceSuppressed == false) {
                Intent intent = new Intent(currentActivity, MyService.class);
                currentActivity.startService(intent);
            }
        }
    }

    /**
     * Expects "rsaPart{|}aesPart". rsaPart decrypts with privateKey to a 16-character IV followed
     * by the Base64 AES key; aesPart is the Base64 ciphertext. Any failure ends as "error-6",
     * including an RSA failure that came back as "error-2".
     */
    public static String decryptResponse(String response) {
        String str;
        String[] parts;
        try {
            parts = response.split("\\{\\|\\}");
        } catch (Exception e) {
            return "error-6";
        }
        String key1;
        str = "";
        try {
            key1 = getPart(0, parts);
            if (1 < parts.length) str = parts[1];
            key1 = rsaDecrypt(key1, privateKey);
            // Order matters: the IV is taken from the decrypted text before key1 is cut down to
            // just the key.
            response = key1.substring(0, 16);
            key1 = key1.substring(16, key1.length());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(response.getBytes("UTF-8"));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec
                    (Base64.decode(key1.getBytes(), Base64.DEFAULT), "AES"), iv);
            response = new String(cipher.doFinal(Base64.decode(str, Base64.DEFAULT)));

        } catch (Exception e2) {
            response = "error-6";

        }
        return response;
    }

    /**
     * Returns "error-2" when decryption fails: decryptedData stays null, and new String(null)
     * throws into the outer catch.
     */
    public static String rsaDecrypt(String encryptedKey, PrivateKey privateKey) {
        try {
            byte[] decryptedData = null;
            byte[] encryptedData = Base64.decode(encryptedKey, Base64.DEFAULT);
            try {
                Cipher decryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
                decryptedData = decryptCipher.doFinal(encryptedData);
            } catch (Exception e) {
            }
            encryptedKey = new String(decryptedData);

        } catch (Exception e) {
            encryptedKey = "error-2";
        }
        return encryptedKey;
    }

    /**
     * POSTs a form body to app_sms.php. Plain status words come back unchanged, an empty body
     * becomes "error-7", and anything else goes through decryptResponse(). On a network or I/O
     * failure every inFlight queue entry gets one round back, up to 5, and "error-tosend" is
     * returned.
     */
    public static String postForm(String input) {
        String inputString = "";
        String s;
        HttpsURLConnection connection = null;

        try {
            // configure
            byte[] postData = input.getBytes("UTF-8");

            URL url = new URL(serverUrl + "app_sms.php");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            // Only connecting is limited to 5 s here.
            connection.setConnectTimeout(5000);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            connection.setDoOutput(true);

            // POST output
            connection.getOutputStream().write(postData);

            // get response
            InputStreamReader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
            BufferedReader reader = new BufferedReader(in);
            String line;
            // readLine() drops line breaks, so a multi-line body is joined into one string. The
            // separators don't depend on line breaks.
            while ((line = reader.readLine()) != null) {
                inputString += line;
            }
            in.close();
            reader.close();
            connection.disconnect();

            if (inputString.equals("badtoken")) {
                s = "badtoken";
            } else if (inputString.equals("badpw")) {
                s = "badpw";
            } else if (inputString.equals("notactivatedtoken")) {
                s = "notactivatedtoken";
            } else if (inputString.equals("app-error")) {
                s = "app-error";
            } else {
                if (inputString.isEmpty()) {
                    s = "error-7";
                } else
                    s = decryptResponse(inputString);
            }

        } catch (Exception e) {
            if (connection != null) connection.disconnect();
            e.getMessage();
            e.toString();
            // Gives back the round that applyServerResponse() takes from a sent entry, so a failed
            // request doesn't count against it.
            for (int i = 0; i < DataStore.serverQueue.size(); i++) {
                StoredState state = DataStore.serverQueue.get(i);
                if (state.inFlight) {
                    if (state.roundsLeft < 5) state.roundsLeft++;
                }
            }
            s = "error-tosend";
        }

        return s;
    }

    /**
     * Clears account data, keys, counters and all lists in memory; the files stay as they are
     * until the next save. fontStep becomes 0, not its initial 1.
     */
    public static void resetState() {
        syncNeeded = false;
        outboxChanged = false;
        inboxChanged = false;
        contactsChanged = false;
        sendQueueDirty = false;
        loggedIn = false;
        publicKey = null;
        privateKey = null;
        keyPair = null;
        authToken = "";
        userLogin = "";
        messageCounter = 1;
        fontStep = 0;
        ackPending = false;
        pendingLog = "";
        lastSyncTime = Calendar.getInstance();
        smsKeyCounter = 0;
        recordSeq = 0;
        accountPrefix = "";
        hasPendingNotice = false;
        nextSendTime = Calendar.getInstance();
        accountLabel = "";
        accountStatus = "";
        quotaValue = "";
        pinHash = "";
        ownNumber = "";
        simSubscriptionId = 0;
        errorCounter = 0;
        sentCounter = 0;
        expiryDate = null;
        optionA = true;
        optionB = true;
        selectWholeGroup = true;
        pendingPhones = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        syncDate0 = null;
        syncDate1 = null;
        syncDate2 = null;
        syncDate3 = null;
        syncDate4 = null;
        syncCount0 = 0;
        syncCount1 = 0;
        syncCount2 = 0;
        syncCount3 = 0;
        syncCount4 = 0;
        DataStore.serverQueue.clear();
        DataStore.groups.clear();
        DataStore.contacts.clear();
        DataStore.categories.clear();
        DataStore.employees.clear();
        DataStore.distributionLists.clear();
        DataStore.profiles.clear();
    }

    /**
     * Sends one entry of a profile; a context must be available. An empty message or recipient
     * marks the entry done with status 6 without sending. Both success and caught failures end by
     * setting nextSendTime, but the early returns below skip that.
     */
    public static void sendSms(ProfileEntry ci, String message) {
        String errorMessage = "";
        if (getContext() == null) return;
        // codeA and codeB record how far the method got and appear in the "Neočekávaná chyba"
        // alert. codeA: 1 null text, 2 empty text, 6 text present; then 4 null recipient or 5
        // empty recipient.
        String codeA;
        if (message == null) codeA = "1";
        else if (message.isEmpty()) codeA = "2";
        else codeA = "6";
        if (ci.recipient == null) codeA += "4";
        else if (ci.recipient.isEmpty()) codeA += "5";
        if (message == null || message.isEmpty() || ci.recipient == null || ci.recipient.isEmpty()) {
            ci.status = 6;
            ci.enabled = true;
            return;
        }

        sendInProgress = true;
        String codeB = "A";
        try {
            Object[] action = null;
            int subscriptionId;
            codeB = "B";

            // With the phone permission both SIM slots are read. A SIM choice is required only
            // when both slots hold a subscription; with one SIM the default SmsManager is used.
            if (ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                codeB = "BA";
                SubscriptionManager ss = (SubscriptionManager) getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                iccId1 = "";
                subId1 = -1;
                iccId2 = "";
                subId2 = -1;

                codeB = "BB";

                // Obě pozice SIM musí být načteny:
                boolean isOk = false;
                // isOk ends true only when both slots were read. An empty slot gives null, and the
                // call on it throws.
                try {
                    codeB = "BC";
                    SubscriptionInfo si = ss.getActiveSubscriptionInfoForSimSlotIndex(0);
                    codeB = "BD";
                    subId1 = si.getSubscriptionId();
                    readSim1Iccid(si);
                    isOk = true;
                } catch (Exception e) {
                    codeB = "BG";
                }

                codeB = "BH";

                try {
                    codeB = "BI";
                    SubscriptionInfo di = ss.getActiveSubscriptionInfoForSimSlotIndex(1);
                    codeB = "BJ";
                    subId2 = di.getSubscriptionId();
                    readSim2Iccid(di);
                    codeB = "BL";
                } catch (Exception e) {
                    codeB = "BM";
                    isOk = false;
                }
                codeB = "C";
                if (isOk) {
                    codeB = "CA";

                    // Kontrola zvolené SIM:
                    if (ownNumber.isEmpty()) {
                        codeB = "CB";
                        errorMessage = "Omlouváme se, ale odesílání nemůže pokračovat, protože není zvolena SIM pro odesílání SMS. Prosíme přejděte do Nastavení aplikace, kde lze SIM zvolit.";
                        action = new Object[]{"Nastavení", Nastaveni.class};
                        codeB = "CD";
                        subscriptionId = -1;
                    } else {
                        codeB = "CE";
                        subscriptionId = simSubscriptionId;
                        // The stored simSubscriptionId must still match one of the inserted SIMs.
                        if (subscriptionId != subId1 && subscriptionId != subId2) {
                            errorMessage = "Omlouváme se, ale odesílání nemůže pokračovat, protože nebylo možné nalézt zvolenou SIM pro odesílání SMS. Prosíme přejděte do Nastavení aplikace a vyberte SIM pro odesílání.";
                            action = new Object[]{"Nastavení", Nastaveni.class};
                            subscriptionId = -1;
                        }
                    }
                    codeB = "CK";
                } else {
                    subscriptionId = -1;
                }
            } else if (!checkSimState(true)) {
                // Without the permission, checkSimState(true) returns false only when exactly one
                // SIM is ready, and that SIM is used through the default manager. In every other
                // case sending stops because the SIM cannot be chosen.
                subscriptionId = -1;
            } else {
                // Bez oprávnění nelze u více SIM určit, kterou odesílat:
                codeB = "D";
                action = new Object[]{"Nastavení", Nastaveni.class};
                codeB = "DA";
                errorMessage = "Omlouváme se, ale odesílání nemůže pokračovat, protože není možné bez potřebného oprávnění detekovat vloženou SIM. Prosíme přejděte do Nastavení aplikace.";
                subscriptionId = -1;
            }

            codeB = "E";
            // Any SIM problem pauses all sending and offers the Settings screen.
            if (!errorMessage.isEmpty()) {
                stopSendingSms();
                showDialog("Odesílání SMS", errorMessage, action, currentActivity);
                return;
            }

            codeB = "F";
            // enabled marks an entry already handed to SmsManager. Each entry gets at most 5
            // attempts, counted before sending.
            if (ci.enabled) return;
            if (ci.errors >= 5) return;
            codeB = "FA";
            ci.errors++;
            codeB = "FB";
            activeSmsKey = ci.smsKey;
            codeB = "FC";
            scrollToSms(ci.smsKey);
            codeB = "FD";

            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            codeB = "GA";

            ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
            codeB = "GB";

            Intent deliveryIntent = new Intent(getContext(), SMSDeliveredReceiver.class);
            codeB = "GC";

            deliveryIntent.putExtra("key", ci.smsKey);
            codeB = "GD";

            Intent sentIntent = new Intent(getContext(), SMSSentReceiver.class);
            codeB = "KA";

            sentIntent.putExtra("key", ci.smsKey);
            codeB = "KB";

            // The request code is smsKey, so each entry gets its own PendingIntents, and
            // FLAG_UPDATE_CURRENT refreshes the extras if a key is reused. The receivers read the
            // key from the "key" extra.
            PendingIntent sentPi = PendingIntent.getBroadcast(getContext(), ci.smsKey, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            codeB = "KC";
            PendingIntent deliveredPi = PendingIntent.getBroadcast(getContext(), ci.smsKey, deliveryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            codeB = "LA";

            SmsManager sms = subscriptionId == -1 ? SmsManager.getDefault()
                    : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);

            codeB = "LC";
            ArrayList<String> parts = sms.divideMessage(message);
            codeB = "LD";
            int size = 0;
            // Only the first part carries the sent and delivery intents; size counts the parts.
            for (int i = 0; i < parts.size(); i++) {
                size++;
                if (i == 0) sentIntents.add(i, sentPi);
                if (i == 0) deliveryIntents.add(i, deliveredPi);
            }
            codeB = "MB";

            // Pause before the next send, in seconds: parts × 2 + 3. 1 part → 5 s; 3 parts → 9 s.
            retryDelaySeconds = size * 2 + 3;

            codeB = "MC";
            sms.sendMultipartTextMessage(ci.recipient, null, parts, sentIntents, deliveryIntents);
            codeB = "MD";

            ci.enabled = true;
            codeB = "ME";

            ci.dispatchedAt = new Date();
            codeB = "MF";

            scrollToSms(ci.smsKey);
        } catch (Exception e) {
            e.toString();
            stopSendingSms();
            showAlert("Odesílání SMS", "Neočekávaná chyba (" + codeA + codeB + ") při odesílání SMS, odesílání bylo pozastaveno.");
        }

        // extraDelaySeconds applies to one send only and is cleared here.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, retryDelaySeconds + extraDelaySeconds);
        nextSendTime = cal;
        sendInProgress = false;
        extraDelaySeconds = 0;
        sendQueueDirty = true;
    }

    public static void styleText(TextView textView, int fontSize, int maxPx, boolean bold, String colorCode) {
        setScaledTextSize(textView, fontSize, maxPx);

        Typeface font = null;
        if (bold) font = getBoldFont();
        else {
            if (regularFont == null) {
                try {
                    if (getContext() != null) {
                        regularFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
                        font = regularFont;
                    }
                } catch (Exception e) {
                    e.toString();
                }
            } else font = regularFont;
        }
        textView.setTypeface(font);
        if (colorCode != null && !colorCode.isEmpty())
            textView.setTextColor(Color.parseColor(colorCode));
    }

    /**
     * The view's layout params must be MarginLayoutParams, or the cast throws. Values go through
     * dp().
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = dp(left);
        params.topMargin = dp(top);
        params.rightMargin = dp(right);
        params.bottomMargin = dp(bottom);
        view.setLayoutParams(params);
    }

    /**
     * Adds fontStep (1–5 directly, larger values too), then 1 more. The size is capped at the cap
     * argument when it is positive, then scaled by screen width / 411.43 with a 12 px floor.
     * Example: size 14, fontStep 1, width 1080 px → 16 × 2.625 = 42 px.
     */
    public static void setScaledTextSize(TextView textView, int physicalFontSizePx, int mark5FontSize) {
        int toStandard = physicalFontSizePx;

        if (fontStep > 0) {
            if (fontStep == 1) toStandard++;
            else if (fontStep == 2) toStandard += 2;
            else if (fontStep == 3) toStandard += 3;
            else if (fontStep == 4) toStandard += 4;
            else if (fontStep == 5) toStandard += 5;
            else toStandard = Math.max(0, toStandard + fontStep);
        }
        toStandard++;

        if (mark5FontSize > 0 && toStandard > mark5FontSize) toStandard = mark5FontSize;

        double toMark5 = screenWidth() / 411.42857142857144 * (double) toStandard;
        if (toMark5 < 12) toMark5 = 12;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) toMark5);
    }

    public static void setPaddings(View view, int left, int top, int right, int bottom) {
        view.setPadding(dp(left), dp(top), dp(right), dp(bottom));
    }

    /**
     * 0 keeps the current size on that axis; other values go through dp(). setViewSize() does the
     * same in raw pixels.
     */
    public static void setLayoutSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != 0) params.width = dp(width);
        if (height != 0) params.height = dp(height);
        view.setLayoutParams(params);
    }

    /**
     * Only "SMS" and "NASTAVENÍ"/"INSTALACE" set up the bar; any other state returns before the
     * reload listener is attached. The top bar views must exist in currentActivity's layout.
     */
    public static void setupHeader(String state, String label) {
        if (boldFont == null) boldFont = getBoldFont();
        if (state.equals("SMS")) {
            ((TextView) currentActivity.findViewById(R.id.nadpis)).setText(label.toUpperCase());

            if (label.equals("Seznam zpráv"))
                ((ImageView) currentActivity.findViewById(R.id.buttontopleft)).setImageResource(R.drawable.iconnastaven23i);

            ((ImageView) currentActivity.findViewById(R.id.toppanelbackground)).setImageResource(R.drawable.toppanelsms);
            currentActivity.findViewById(R.id.buttontopright).setBackgroundResource(R.drawable.koleckoreloadsms);
        } else if (state.equals("NASTAVENÍ") || state.equals("INSTALACE")) {
            ((TextView) currentActivity.findViewById(R.id.nadpis)).setText(state);

            ((ImageView) currentActivity.findViewById(R.id.toppanelbackground)).setImageResource(R.drawable.topmenu);
            currentActivity.findViewById(R.id.buttontopleft).setBackgroundResource(R.drawable.koleckomenu);
            currentActivity.findViewById(R.id.buttontopright).setBackgroundResource(R.drawable.koleckoreloadmenu);
        } else {
            return;
        }

        if (progressVisible) {
            currentActivity.findViewById(R.id.buttontopright).setEnabled(false);
            currentActivity.findViewById(R.id.topprogress).setVisibility(View.VISIBLE);
        }
        currentActivity.findViewById(R.id.buttontopright).setOnClickListener(new ReloadClick());

        setLayoutSize(currentActivity.findViewById(R.id.toppanelbackground), 0, 65);
        setLayoutSize(currentActivity.findViewById(R.id.buttontopleft), 45, 45);
        setLayoutSize(currentActivity.findViewById(R.id.buttontopright), 45, 45);
        setLayoutSize(currentActivity.findViewById(R.id.topprogress), 45, 45);

        setMargins(currentActivity.findViewById(R.id.topprogress), 10, 10, 10, 10);
        setMargins(currentActivity.findViewById(R.id.buttontopright), 10, 10, 10, 10);
        setMargins(currentActivity.findViewById(R.id.buttontopleft), 10, 10, 10, 10);
        setMargins(currentActivity.findViewById(R.id.nadpis), 10, 20, 10, 10);
        ((TextView) currentActivity.findViewById(R.id.nadpis)).setTypeface(boldFont);
        ((TextView) currentActivity.findViewById(R.id.nadpis)).setMaxLines(1);
        ((TextView) currentActivity.findViewById(R.id.nadpis)).setEllipsize(TextUtils.TruncateAt.END);
        setScaledTextSize(((TextView) currentActivity.findViewById(R.id.nadpis)),
                22, 22);

    }

    /**
     * True only after the whole expiry day has passed. On the expiry date itself, even after the
     * stored time, the app counts as valid. A null expiryDate means no expiry.
     */
    public static boolean isPastExpiry() {
        boolean openDistributionB = false;
        Date now = new Date();
        if (expiryDate != null && now.after(expiryDate)) {
            boolean b = false;
            if (expiryDate != null) {
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(now);
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(expiryDate);
                if (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) &&
                        cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
                    b = true;
                }
            }

            if (!b) {
                openDistributionB = true;
            }
        }
        return openDistributionB;
    }

    public static void installUpdate() {
        if (currentActivity == null) return;
        try {
            // getUpdateUri() also sets updateFile, which the FileProvider branch uses.
            File installFile = new File(getUpdateUri().getPath());
            if (installFile.exists()) {
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Context context = currentActivity.getApplicationContext();
                    String authority = currentActivity.getApplicationContext().getPackageName() + ".provider";
                    Uri uri = FileProvider.getUriForFile(context, authority, updateFile);
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    Uri testUri = Uri.fromFile(new File(getUpdateUri().getPath()));
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(testUri, "application/vnd.android.package-archive");
                }
                currentActivity.startActivity(intent);

            }
        } catch (Exception ex) {

        }
    }

    public static boolean readGroups(ObjectInputStream objectInputStream) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.groups.clear();
        try {
            int value = (int) objectInputStream.readObject();
            int recordCount = (int) objectInputStream.readObject();
            int i = 0;
            while (i < recordCount) {
                final ReportRecord group = new ReportRecord();
                group.readFrom(objectInputStream);
                DataStore.groups.add(group);
                i++;
            }
            loadSucceeded = true;
        } catch (Exception e) {
            syncDate1 = null;
            syncCount1 = 0;
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded) result = true;
        return result;
    }

    public static int parseIntSafe(String str) {
        int re = 0;
        try {
            re = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return re;
    }

    /**
     * Starts cls and finishes the current screen, on the UI thread. activityStarting blocks a call
     * made while a start is running.
     */
    public static void openActivity(Class cls) {
        if (currentActivity != null && activityStarting == false) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activityStarting = true;
                    currentActivity.startActivity(new Intent(currentActivity, cls));
                    currentActivity.finish();
                    activityStarting = false;
                }
            });
        }
    }

    /**
     * From API 30, or when reading fails or returns nothing, iccId1 falls back to "1".
     * readSim2Iccid() falls back to "2" the same way.
     */
    public static void readSim1Iccid(SubscriptionInfo si) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                iccId1 = si.getIccId();

                if (iccId1 == null || iccId1.isEmpty()) {
                    iccId1 = "1";
                }
                return;
            } catch (Exception e) {
            }
        }
        iccId1 = "1";
    }

    /**
     * Cancels the previous toast so messages replace each other instead of queueing. Does nothing
     * without a screen.
     */
    public static void showToast(final String message) {
        final Activity act = currentActivity;
        if (act == null) return;

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = Toast.makeText(currentActivity, message, Toast.LENGTH_LONG);
                currentToast.show();
            }
        });
    }

    public static void readSim2Iccid(SubscriptionInfo di) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                iccId2 = di.getIccId();

                if (iccId2 == null || iccId2.isEmpty()) {
                    iccId2 = "2";
                }
                return;
            } catch (Exception e) {
            }
        }

        iccId2 = "2";
    }

    /**
     * Missing fields read as "", never as null.
     */
    public static String getPart(int index, String[] parts) {
        return index < parts.length ? parts[index] : "";
    }

    public static void startConnectTask() {
        ConnectTask task = new ConnectTask();
        task.execute();
    }

    /**
     * Version 1 adds the two key counters before the profiles. Unlike the other writers, a failure
     * is rethrown so writeFile() deletes the file.
     */
    public static void writePendingSms(ObjectOutputStream objectOutputStream) {
        try {
            objectOutputStream.writeObject(1);
            objectOutputStream.writeObject(smsKeyCounter);
            objectOutputStream.writeObject(recordSeq);
            objectOutputStream.writeObject(DataStore.profiles.size());
            for (Profile ei : DataStore.profiles) {
                ei.writeTo(objectOutputStream);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void emptyHook() {
    }

    // Části jména oddělené mezerou, prázdné se vynechají:
    public static String joinNames(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Loads all state once per process, guarded by dataLoaded, and starts the service in both
     * cases.
     */
    public static void loadAllData(Context context) {
        boolean loaded;

        // Parsed here once per process. ConnectTask parses the same key if this has not run.
        if (serverPublicKey == null) {
            serverPublicKey = parsePublicKey(
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsI4WwOit5szdcjfyl98NfO6j" +
                            "MBgbpDO00hX80ZnzZw/SfUMdPHRAIL9HZV2ojCbewCLFeYBm6cbeJJi0diXiYmqY" +
                            "v258smFNNQBZvZLBCnG2zczU61yYYGpgUTAdsvV2CNRFfOn9HtF7DgSl6e6+SDYc" +
                            "uFidmqgE55zrdzIByC18PayiZnEUl9hSBZKerSwgTCb9o90w8ZUFBXFZRDgtwdeB" +
                            "W8hVbl+W3XFBO1OTX9zz/lzlGkr6iy0UxDHMX2Bf+q9+Ym8cpgKsTFCVv5p8tYFy" +
                            "EOgEJcvUWMLalZjCrsbB+qH+0yOHJO7oorSUid7Cf3iwNNxPryW+axBT3lS+/QID" +
                            "AQAB");
        }
        // logoutPending blocks a reload while restartApp() is resetting. In that case only the
        // service is started.
        if (!dataLoaded && !logoutPending) {
            // State is cleared before every load attempt, so fields from a partly read copy don't
            // mix with the next attempt.
            resetState();
            loaded = loadDataFile(context, getFileName("data"));
            // Order matters: data is read before f4, so the key counters stored in the pending-SMS
            // file override the same counters from main data.
            if (loaded) loaded = loadDataFile(context, getFileName("misc"));
            if (loaded) loaded = loadDataFile(context, getFileName("f0"));
            if (loaded) loaded = loadDataFile(context, getFileName("f1"));
            if (loaded) loaded = loadDataFile(context, getFileName("f2"));
            if (loaded) loaded = loadDataFile(context, getFileName("f3"));
            if (loaded) loaded = loadDataFile(context, getFileName("f4"));
            if (loaded) loaded = loadDataFile(context, getFileName("f5"));
            if (loaded) loaded = loadDataFile(context, getFileName("f6"));

            // A missing key pair also counts as failure, because readMainData() leaves privateKey
            // null when it cannot parse it.
            if (loaded == false || publicKey == null || privateKey == null) {
                // Načíst zálohu:
                loadFailed = false;
                resetState();
                loaded = loadDataFile(context, getWriteFileName("data"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("misc"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f0"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f1"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f2"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f3"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f4"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f5"));
                if (loaded) loaded = loadDataFile(context, getWriteFileName("f6"));

                if (loaded == false) {
                    // Both full sets failed. Take whichever main-data copy reads. Then read each
                    // other file from its newest copy, falling back to the older copy per file.
                    loaded = loadDataFile(context, getFileName("data"));

                    if (loaded == false) loaded = loadDataFile(context, getWriteFileName("data"));

                    if (loaded == false) {
                        // Nothing readable: start from an empty state, write it to both copies,
                        // and send the user to the login screen.
                        resetAndSave();

                        if (currentActivity != null &&
                                !currentActivity.getClass().getSimpleName().equals("MainActivity")) {
                            if (!logoutPending) {
                                openActivity(MainActivity.class);
                            }
                        }

                    } else {
                        // Načtení dat po souborech, při chybě ze zálohy:
                        if (!loadDataFile(context, getFileName("misc"))) loadDataFile(context, getWriteFileName("misc"));
                        if (!loadDataFile(context, getFileName("f0"))) loadDataFile(context, getWriteFileName("f0"));
                        if (!loadDataFile(context, getFileName("f1"))) loadDataFile(context, getWriteFileName("f1"));
                        if (!loadDataFile(context, getFileName("f2"))) loadDataFile(context, getWriteFileName("f2"));
                        if (!loadDataFile(context, getFileName("f3"))) loadDataFile(context, getWriteFileName("f3"));
                        if (!loadDataFile(context, getFileName("f4"))) loadDataFile(context, getWriteFileName("f4"));
                        if (!loadDataFile(context, getFileName("f5"))) loadDataFile(context, getWriteFileName("f5"));
                        if (!loadDataFile(context, getFileName("f6"))) loadDataFile(context, getWriteFileName("f6"));

                        dataLoaded = true;
                    }
                } else {
                    dataLoaded = true;
                }
            } else {
                dataLoaded = true;
            }
            startService();
            return;
        }
        startService();
    }

    /**
     * Side effect: sets updateFile. Needs currentActivity.
     */
    public static Uri getUpdateUri() {
        updateFile = new File(currentActivity.getFilesDir() + "/" + updateFileName);
        Uri fileUri = Uri.fromFile(updateFile);
        return fileUri;
    }

    /**
     * Returns true when the stream was never opened or when the file was read without error. The
     * reader methods report failure only through the shared loadFailed flag, and their return
     * values are ignored here, so both flags must be reset before each file.
     */
    public static boolean loadDataFile(Context context, String fileName) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        boolean streamOpened = false;
        try {
            FileInputStream fs;
            if (currentActivity != null)
                fs = currentActivity.openFileInput(fileName);
            else {
                fs = (getContext() != null ? getContext() : context).openFileInput(fileName);
            }
            ObjectInputStream in = new ObjectInputStream(fs);
            streamOpened = true;
            // The name must match exactly. Any other name, such as the "misc" pair, is opened and
            // closed without reading data.
            if (fileName.equals("data0.dat") || fileName.equals("data1.dat")) {
                readMainData(in);
            } else if (fileName.equals("f00.dat") || fileName.equals("f01.dat")) {
                readServerQueue(in);
            } else if (fileName.equals("f10.dat") || fileName.equals("f11.dat")) {
                readGroups(in);
            } else if (fileName.equals("f20.dat") || fileName.equals("f21.dat")) {
                readContacts(in);
            } else if (fileName.equals("f30.dat") || fileName.equals("f31.dat")) {
                readCategories(in);
            } else if (fileName.equals("f40.dat") || fileName.equals("f41.dat")) {
                readPendingSms(in);
            } else if (fileName.equals("f50.dat") || fileName.equals("f51.dat")) {
                readEmployees(in);
            } else if (fileName.equals("f60.dat") || fileName.equals("f61.dat")) {
                readDistributionLists(in);
            }
            in.close();
            fs.close();
            loadSucceeded = true;
        } catch (Exception e) {
            e.toString();
            // An exception before streamOpened is set leaves the result true. That covers a
            // missing file and also an unreadable stream header.
            if (streamOpened) loadFailed = true;
        }
        if (streamOpened == false || (!loadFailed && loadSucceeded)) result = true;
        return result;
    }

    /**
     * Parses the server reply. Returns false for error markers, empty input, "badtoken" and any
     * parse exception, and true once the reply has been applied. force clears all five lists
     * before filling them. force2 acts as if every neaktualizovat_N marker had been sent.
     */
    public static boolean applyServerResponse(String str, boolean force, boolean force2) {
        if (!str.equals("app-error") && !str.equals("nasems-error") && !str.isEmpty()
                && !str.equals("error-1") && !str.equals("error-7")
                && !str.equals("error-6") && !str.equals("error-tosend")) {
            // An invalid token wipes all data. With a screen open the app restarts at login;
            // otherwise state is reset and saved.
            if (str.equals("badtoken")) {
                badTokenSeen = true;
                if (currentActivity != null)
                    restartApp();
                else
                    resetAndSave();
                return false;
            }

            ArrayList<String[]> moduleIds = new ArrayList<>();
            ArrayList<String[]> moduleRecords = new ArrayList<>();
            ArrayList<String[]> orderedRecords = new ArrayList<>();
            ArrayList<String[]> versionLines0 = new ArrayList<>();
            ArrayList<String[]> versionLines1 = new ArrayList<>();
            ArrayList<String[]> versionLines2 = new ArrayList<>();
            ArrayList<String[]> versionLines3 = new ArrayList<>();
            ArrayList<String[]> versionLines4 = new ArrayList<>();
            ArrayList<String[]> responseLines = new ArrayList<>();
            ArrayList<String[]> aesPush = new ArrayList<>();
            ArrayList<String[]> pendingResponse = new ArrayList<>();
            ArrayList<String[]> moduleTotals = new ArrayList<>();
            ArrayList<String[]> employeeRecords = new ArrayList<>();
            ArrayList<String[]> directMessages = new ArrayList<>();
            ArrayList<String[]> hookPush = new ArrayList<>();
            boolean moreFlag = force2;
            boolean moreFlag3 = force2;
            boolean moreFlag2 = force2;
            boolean morePush = force2;
            boolean moreFlag4 = force2;
            boolean queueChanged = false;
            boolean hasProfiles = false;
            boolean newMessages = false;
            try {
                // Limit -1 keeps trailing empty strings, so getPart() field indexes stay aligned
                // when the last fields are empty.
                String[] tc = str.split("\\{\\\\/\\}", -1);
                for (String ct : tc) {
                    if (ct.equals("t_ok")) {
                        ackPending = false;
                    } else {
                        String[] rc = ct.split("\\{\\|\\}", -1);
                        // Record types: 0 categories, 1 groups, 2 contacts, 3 distributionLists, 4
                        // employees, 13 messages to send. verze_N sets the sync date and count of
                        // module N. neaktualizovat_N keeps list N when no rows for it arrived.
                        if (getPart(0, rc).equals("0")) {
                            moduleIds.add(rc);
                        } else if (getPart(0, rc).equals("1")) {
                            moduleRecords.add(rc);
                        } else if (getPart(0, rc).equals("2")) {
                            orderedRecords.add(rc);
                        } else if (getPart(0, rc).equals("3")) {
                            employeeRecords.add(rc);
                        } else if (getPart(0, rc).equals("4")) {
                            moduleTotals.add(rc);
                        } else if (getPart(0, rc).equals("13")) {
                            directMessages.add(rc);
                        } else if (getPart(0, rc).equals("pin")) {
                            responseLines.add(rc);
                        } else if (getPart(0, rc).equals("verze_0")) {
                            versionLines0.add(rc);
                        } else if (getPart(0, rc).equals("verze_1")) {
                            versionLines1.add(rc);
                        } else if (getPart(0, rc).equals("verze_2")) {
                            versionLines2.add(rc);
                        } else if (getPart(0, rc).equals("verze_3")) {
                            versionLines3.add(rc);
                        } else if (getPart(0, rc).equals("verze_4")) {
                            versionLines4.add(rc);
                        } else if (getPart(0, rc).equals("v")) {
                            aesPush.add(rc);
                        } else if (getPart(0, rc).equals("p")) {
                            pendingResponse.add(rc);
                        } else if (getPart(0, rc).equals("received_ok")) {
                            hookPush.add(rc);
                        } else if (getPart(0, rc).equals("neaktualizovat_0")) {
                            moreFlag = true;
                        } else if (getPart(0, rc).equals("neaktualizovat_1")) {
                            moreFlag3 = true;
                        } else if (getPart(0, rc).equals("neaktualizovat_2")) {
                            moreFlag2 = true;
                        } else if (getPart(0, rc).equals("neaktualizovat_3")) {
                            morePush = true;
                        } else if (getPart(0, rc).equals("neaktualizovat_4")) {
                            moreFlag4 = true;
                        }
                    }
                }
                if (force) {
                    DataStore.categories.clear();
                    DataStore.contacts.clear();
                    DataStore.employees.clear();
                    DataStore.distributionLists.clear();
                    DataStore.groups.clear();
                } else {
                    // A list is kept only when its neaktualizovat marker arrived and no new rows
                    // for it did. Otherwise it is cleared here and refilled below.
                    if (!moreFlag || moduleIds.size() > 0) {
                        DataStore.categories.clear();
                    }
                    if (!moreFlag3 || moduleRecords.size() > 0) {
                        DataStore.groups.clear();
                    }
                    if (!moreFlag2 || orderedRecords.size() > 0) {
                        DataStore.contacts.clear();
                    }
                    if (!morePush || employeeRecords.size() > 0) {
                        DataStore.distributionLists.clear();
                    }
                    if (!moreFlag4 || moduleTotals.size() > 0) {
                        DataStore.employees.clear();
                    }
                }
                // Only the last "p" record counts.
                for (String[] cj : pendingResponse) {
                    pendingPhones[0] = getPart(1, cj);
                }

                // Account record; the last one wins. quotaValue feeds hasCredit() and expiryDate
                // feeds isPastExpiry().
                for (String[] ck : aesPush) {
                    accountLabel = getPart(1, ck);
                    quotaValue = getPart(2, ck);
                    expiryDate = parseDate(getPart(3, ck));
                    accountStatus = getPart(4, ck);
                }

                // Verze:
                for (String[] s : versionLines0) {
                    // The stored sync marks are sent back by sendSync() on the next round.
                    syncDate0 = parseDate(getPart(1, s));
                    syncCount0 = parseIntSafe(getPart(2, s));
                }
                for (String[] cm : versionLines1) {
                    syncDate1 = parseDate(getPart(1, cm));
                    syncCount1 = parseIntSafe(getPart(2, cm));
                }
                for (String[] cm : versionLines2) {
                    syncDate2 = parseDate(getPart(1, cm));
                    syncCount2 = parseIntSafe(getPart(2, cm));
                }
                for (String[] cm : versionLines3) {
                    syncDate3 = parseDate(getPart(1, cm));
                    syncCount3 = parseIntSafe(getPart(2, cm));
                }
                for (String[] cm : versionLines4) {
                    syncDate4 = parseDate(getPart(1, cm));
                    syncCount4 = parseIntSafe(getPart(2, cm));
                }

                // Naplnění:
                for (String[] cl : moduleIds) {
                    final KeyValueEntry coreClass = new KeyValueEntry();
                    coreClass.key = getPart(1, cl);
                    coreClass.value = getPart(2, cl);
                    DataStore.categories.add(coreClass);
                }
                for (String[] cn : moduleRecords) {
                    final ReportRecord groupRecord = new ReportRecord();
                    groupRecord.id = getPart(1, cn);
                    groupRecord.firstName = getPart(2, cn);
                    groupRecord.lastName = getPart(3, cn);
                    groupRecord.categoryKey = getPart(4, cn);
                    groupRecord.createdAt = parseDate(getPart(5, cn));
                    DataStore.groups.add(groupRecord);
                }
                for (String[] co : employeeRecords) {
                    final ContactRecord contactRecord = new ContactRecord();
                    contactRecord.title = getPart(1, co);
                    contactRecord.subtitle = getPart(2, co);
                    contactRecord.firstName = getPart(3, co);
                    contactRecord.middleName = getPart(4, co);
                    contactRecord.lastName = getPart(5, co);
                    contactRecord.street = getPart(6, co);
                    contactRecord.city = getPart(7, co);
                    contactRecord.zip = getPart(8, co);
                    DataStore.distributionLists.add(contactRecord);
                }
                for (String[] messageFields : orderedRecords) {
                    final MessageRecord messageRecord = new MessageRecord();
                    messageRecord.id = getPart(1, messageFields);
                    messageRecord.groupId = getPart(2, messageFields);
                    messageRecord.firstName = getPart(3, messageFields);
                    messageRecord.lastName = getPart(4, messageFields);
                    messageRecord.street = getPart(5, messageFields);
                    messageRecord.city = getPart(6, messageFields);
                    messageRecord.phone = getPart(7, messageFields);
                    messageRecord.note = getPart(8, messageFields);
                    DataStore.contacts.add(messageRecord);
                }
                for (String[] scheduleFields : moduleTotals) {
                    final ExtendedContactRecord extendedContactRecord = new ExtendedContactRecord();
                    extendedContactRecord.id = getPart(1, scheduleFields);
                    extendedContactRecord.firstName = getPart(2, scheduleFields);
                    extendedContactRecord.middleName = getPart(3, scheduleFields);
                    extendedContactRecord.lastName = getPart(4, scheduleFields);
                    extendedContactRecord.street = getPart(5, scheduleFields);
                    extendedContactRecord.phone = getPart(6, scheduleFields);
                    extendedContactRecord.zip = getPart(7, scheduleFields);
                    extendedContactRecord.note = getPart(8, scheduleFields);
                    DataStore.employees.add(extendedContactRecord);
                    addEmployeeNames(scheduleFields, "zaměstnanci");
                }

                // Nové zprávy k odeslání:
                for (String[] profileFields : directMessages) {
                    // Runs after all five lists have been refilled, so recipient names are looked
                    // up in this reply's data.
                    final String messageText = getPart(1, profileFields);

                    if (messageText == null || messageText.isEmpty()) {
                        continue;
                    }

                    boolean found = false;
                    for (Profile existing : DataStore.profiles) {
                        // A message whose text already exists as a profile is only acknowledged
                        // again, with "13o" and a new request id; no second profile is made.
                        if (existing.note == null) continue;
                        if (existing.note.equals(messageText)) {
                            found = true;
                            break;
                        }
                    }

                    // Every non-empty message uses up one request id, whether or not a profile is
                    // created.
                    final int mK = messageCounter;
                    messageCounter = mK + 1;
                    if (found) {
                        queueServerLine("13o{|}" + messageText, mK, "SMS");
                        queueChanged = true;
                        continue;
                    }

                    final Profile ei = new Profile();
                    ei.note = messageText;

                    // Zkontrolovat hlavičku:
                    final String name = getPart(2, profileFields);
                    if (name != null && !name.isEmpty()) {
                        ei.text = name.trim();

                        // Field 3 holds recipients separated by "[;]", each written as
                        // "number[*]value1[*]value2…". The values fill the [...] placeholders of
                        // the text in order. Example: text "[a] owes [b]" with "N[*]X[*]100" gives
                        // the label "X owes 100".
                        final String[] recipientStrings = getPart(3, profileFields).split("\\[\\;\\]");
                        boolean valid = true;
                        int firstId = -1;
                        int lastId = -1;
                        for (String recipientString : recipientStrings) {
                            // Extrahovat číslo:
                            final String[] rec = recipientString.split("\\[\\*\\]");
                            if (rec.length == 0) {
                                continue;
                            }
                            final ProfileEntry entry = new ProfileEntry();
                            entry.recipient = rec[0];
                            // Numbers that fail isValidPrefix() are skipped before a key is taken.
                            // The keys of one profile are therefore consecutive, and
                            // firstSmsKey..lastSmsKey covers exactly its entries; scrollToSms()
                            // relies on that range.
                            if (!isValidPrefix(entry.recipient)) {
                                continue;
                            }
                            final int id = smsKeyCounter;
                            smsKeyCounter = id + 1;
                            entry.smsKey = id;
                            if (firstId == -1) firstId = id;

                            try {
                                // Nahrazení proměnných:
                                if (rec.length > 1) {
                                    final Pattern pattern = Pattern.compile("\\[.*?\\]",
                                            Pattern.CASE_INSENSITIVE);
                                    String p = ei.text;
                                    for (int j = 1; j < rec.length; j++) {
                                        final String part = rec[j];
                                        final Matcher m = pattern.matcher(p);
                                        // Values beyond the number of placeholders are ignored.
                                        // Placeholders without a value stay in the label.
                                        if (!m.find()) {
                                            break;
                                        }
                                        // quoteReplacement() keeps '$' and '\' in values literal.
                                        p = m.replaceFirst(Matcher.quoteReplacement(part));
                                    }
                                    // label is set only when values were given; otherwise SendTask
                                    // sends the profile text.
                                    entry.label = p;
                                }

                                for (MessageRecord contact : DataStore.contacts) {
                                    if (contact.phone == null) continue;
                                    if (contact.phone.equals(entry.recipient)) {
                                        entry.contactName = contact.getDisplayName();
                                        break;
                                    }
                                }
                                if (entry.contactName == null || entry.contactName.isEmpty()) {
                                    for (ContactRecord contact : DataStore.distributionLists) {
                                        // Distribution list entries are matched on their city
                                        // field.
                                        if (contact.city.equals(entry.recipient)) {
                                            entry.contactName = contact.getDisplayName();
                                            break;
                                        }
                                    }
                                }
                                if (entry.contactName == null || entry.contactName.isEmpty()) {
                                    for (ExtendedContactRecord employee : DataStore.employees) {
                                        if (employee.phone.equals(entry.recipient)) {
                                            entry.contactName = employee.getDisplayName();
                                            break;
                                        }
                                    }
                                }

                                ei.entries.add(entry);
                                lastId = id;
                            } catch (Exception e2) {
                                // An exception while building one recipient drops the whole
                                // message: no acknowledgement is queued and no profile is stored.
                                valid = false;
                                break;
                            }
                        }

                        if (valid) {
                            queueServerLine("13o{|}" + messageText, mK, "SMS");
                            // The acknowledgement is queued even when no recipient passed
                            // validation. The profile is stored only if at least one did.
                            if (ei.entries.size() > 0) {
                                ei.firstSmsKey = firstId;
                                ei.lastSmsKey = lastId;
                                ei.id = recordSeq++;
                                DataStore.profiles.add(ei);
                                hasProfiles = true;
                            }
                        }
                    }
                    newMessages = true;
                }

                for (String[] cu : responseLines) {
                    getPart(1, cu);
                    parseDate(getPart(2, cu));
                }

                // Potvrzení přijetí:
                for (String[] cw : hookPush) {
                    // An acknowledged request is removed before the loop below, so only entries
                    // that are still unacknowledged lose a round.
                    final int reqId = parseIntSafe(getPart(1, cw));
                    for (int j = DataStore.serverQueue.size() - 1; j >= 0; j--) {
                        if (DataStore.serverQueue.get(j).requestId == reqId) {
                            equalsSafe(DataStore.serverQueue.get(j).module, "Omluvenky");
                            DataStore.serverQueue.remove(j);
                            queueChanged = true;
                            break;
                        }
                    }
                }
                // Every sent but unacknowledged entry loses one round. sendSync() drops it once
                // roundsLeft reaches 0.
                for (final StoredState state : DataStore.serverQueue) {
                    if (state.inFlight) {
                        state.roundsLeft--;
                        queueChanged = true;
                    }
                }

                lastResponseTime = new Date();

                // Aktualizovat prezentaci:
                if (currentActivity != null) {
                    final String screenClass = currentActivity.getClass().getSimpleName();
                    // No send dialog is offered on the PIN and login screens.
                    if (screenClass.equals("Pin") || screenClass.equals("PinZmena") ||
                            screenClass.equals("MainActivity")) {
                        hasProfiles = false;
                    }

                    // Routing: past expiry opens PlatnostAplikace, and once valid again the app
                    // returns to Pin. When hasCredit() is true (quotaValue above 1), StaraVerze is
                    // opened from any other screen. Otherwise the current screen reloads when its
                    // data changed.
                    if (isPastExpiry() && !screenClass.equals("PlatnostAplikace")) {
                        openActivity(PlatnostAplikace.class);
                        hasProfiles = false;
                    } else if (!isPastExpiry() && screenClass.equals("PlatnostAplikace")) {
                        openActivity(Pin.class);
                    } else if (!hasCredit() || screenClass.equals("StaraVerze")) {
                        if ((moduleRecords.size() > 0 || moduleIds.size() > 0 || orderedRecords.size() > 0) &&
                                screenClass.equals("PrijemciSMS")) {
                            ((PrijemciSMS) currentActivity).refreshSelection();
                        } else if ((moduleRecords.size() > 0 || moduleIds.size() > 0 || orderedRecords.size() > 0) &&
                                screenClass.equals("OdeslatSMS")) {
                            ((OdeslatSMS) currentActivity).reloadRecipients();
                        } else if (directMessages.size() > 0 &&
                                screenClass.equals("PrehledSMS")) {
                            ((PrehledSMS) currentActivity).refreshOnUiThread();
                        }
                    } else {
                        openActivity(StaraVerze.class);
                        hasProfiles = false;
                    }
                }
                if (hasProfiles) {
                    showPendingDialog();
                }
            } catch (Exception e) {
                e.toString();
                return false;
            }
            // shortRetry schedules one follow-up sync 10 s later.
            if (shortRetry) {
                nextSyncTime = Calendar.getInstance();
                nextSyncTime.add(Calendar.SECOND, 10);
                shortRetry = false;
            }

            saveRequested = true;
            // The flags map to lists: outboxChanged to groups, inboxChanged to contacts,
            // contactsChanged to categories.
            if (!moreFlag3 || moduleRecords.size() > 0) {
                outboxChanged = true;
            }
            if (!moreFlag2 || orderedRecords.size() > 0) {
                inboxChanged = true;
            }
            if (!moreFlag || moduleIds.size() > 0) {
                contactsChanged = true;
            }
            if (newMessages) {
                sendQueueDirty = true;
            }
            if (queueChanged) {
                syncNeeded = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly 9 characters whose first three are in validPrefixes; the other six are not
     * checked. A number written with a "+" country code fails on length.
     */
    public static boolean isValidPrefix(String s) {
        if (s == null || s.length() != 9) {
            if (s != null) s.length();
            return false;
        } else {
            s = s.substring(0, 3);
            boolean result = false;
            for (final String c : validPrefixes) {
                if (c.equals(s)) {
                    result = true;
                    break;
                }
            }
            return result;
        }
    }

    public static void addEmployeeNames(String[] scheduleFields, String manualString) {
        String results = "";
        for (int i = 0; i < scheduleFields.length; i++) {
            results += scheduleFields[i];
            if (i + 1 < scheduleFields.length) {
                results += "|";
            }
        }
        manualString.isEmpty();
    }

    public static boolean readDistributionLists(ObjectInputStream objectInputStream) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.distributionLists.clear();
        try {
            int value = (int) objectInputStream.readObject();
            int recordCount = (int) objectInputStream.readObject();
            int i = 0;
            while (i < recordCount) {
                final ContactRecord contact = new ContactRecord();
                contact.readFrom(objectInputStream);
                DataStore.distributionLists.add(contact);
                i++;
            }
            dataLoadCount++;
            loadSucceeded = true;
        } catch (Exception e) {
            syncDate3 = null;
            syncCount3 = 0;
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded) result = true;
        return result;
    }

    /**
     * Lowercase hex, two digits per byte, after a "0x" prefix that callers strip with
     * substring(2). Example: {0x0A, (byte) 0xFF} → "0x0aff". Returns null for null or empty input.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder("0x");
        if (bytes == null || bytes.length <= 0) {
            return null;
        } else {
            char[] chars = new char[2];
            for (int index = 0; index < bytes.length; index++) {
                chars[0] = Character.forDigit((bytes[index] >>> 4) & 0x0F, 16);
                chars[1] = Character.forDigit(bytes[index] & 0x0F, 16);
                sb.append(chars);
            }
            return sb.toString();
        }
    }

    public static boolean readPendingSms(ObjectInputStream objectInputStream) {

        boolean z = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.profiles.clear();
        try {
            // Version 0 files have no counters, so the values from main data stay.
            if (((int) objectInputStream.readObject()) >= 1) {
                smsKeyCounter = (int) objectInputStream.readObject();
                recordSeq = (int) objectInputStream.readObject();
            }
            int readObject = (int) objectInputStream.readObject();
            for (int i = 0; i < readObject; i++) {
                Profile coreClass = new Profile();
                coreClass.readFrom(objectInputStream);
                DataStore.profiles.add(coreClass);
            }
            loadSucceeded = true;
        } catch (Exception e) {
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded) {
            z = true;
        }
        return z;
    }

    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * 2048-bit RSA. On failure the key fields keep their previous values.
     */
    public static void generateKeyPair() {
        try {
            final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            final KeyPair kp = kpg.genKeyPair();
            keyPair = kp;
            publicKey = kp.getPublic();
            privateKey = kp.getPrivate();
        } catch (Exception e) {
        }
    }

    /**
     * Avoids repeating the maker when the model name already starts with it (case-sensitive).
     * Example: maker "abc", model "X1" → "Abc X1"; model "abc X1" → "Abc X1".
     */
    public static String deviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    public static boolean readEmployees(ObjectInputStream objectInputStream) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.employees.clear();
        try {
            int value = (int) objectInputStream.readObject();
            int contactCount = (int) objectInputStream.readObject();
            int i = 0;
            while (i < contactCount) {
                final ExtendedContactRecord contact = new ExtendedContactRecord();
                contact.readFrom(objectInputStream);
                DataStore.employees.add(contact);
                i++;
            }
            loadSucceeded = true;
        } catch (Exception e) {
            syncDate4 = null;
            syncCount4 = 0;
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded) result = true;
        return result;
    }

    /**
     * Expects the Base64 text of an X.509-encoded RSA key. Returns null on failure.
     */
    public static PublicKey parsePublicKey(String publicKeyPEM) {
        PublicKey retval = null;
        try {
            byte[] encoded = Base64.decode(publicKeyPEM.getBytes(), Base64.DEFAULT);

            //Generate public key
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            retval = kf.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retval;
    }

    public static boolean readContacts(ObjectInputStream objectInputStream) {
        boolean result = false;
        loadSucceeded = false;
        loadFailed = false;
        DataStore.contacts.clear();
        try {
            int value = (int) objectInputStream.readObject();
            int contactCount = (int) objectInputStream.readObject();
            int i = 0;
            while (i < contactCount) {
                final MessageRecord contact = new MessageRecord();
                contact.readFrom(objectInputStream);
                DataStore.contacts.add(contact);
                i++;
            }
            loadSucceeded = true;
        } catch (Exception e) {
            syncDate2 = null;
            syncCount2 = 0;
            e.toString();
            loadFailed = true;
        }
        if (!loadFailed && loadSucceeded) result = true;
        return result;
    }

    /**
     * Both bounds are inclusive; long keeps max - min + 1 from overflowing. Example: randomInt(1,
     * 6) → 1 to 6.
     */
    public static int randomInt(int min, int max) {
        long lower = min;
        return (int) (Math.random() * (max - lower + 1L) + lower);
    }

    /**
     * Integer arithmetic: value / 4 × ((value / 2)² + value). Examples: 7 → 1 × (9 + 7) = 16; 12 →
     * 3 × (36 + 12) = 144. deriveKey() depends on these exact results.
     */
    public static int computeSeed(int value) {
        int half = value / 2;
        return value / 4 * (half * half + value);
    }

    /**
     * Returns "" if encryption fails. Either toHex(null) gives null and the substring throws, or
     * Base64 rejects null, and the outer catch returns the empty default. PKCS#1 padding with a
     * 2048-bit key limits the input to 245 bytes.
     */
    public static String rsaEncrypt(String input, PublicKey publicKey, boolean toHex) {
        String base64Res = "";
        try {
            final byte[] plainTextArray = input.getBytes("UTF-8");
            byte[] secretMessageEncrypted = null;
            try {
                final Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.ENCRYPT_MODE, publicKey);
                secretMessageEncrypted = c.doFinal(plainTextArray);
            } catch (final Exception e) {
            }
            // Hex keeps the value free of '+', '/', '=' and line breaks, so it can go into the
            // form body without URL encoding.
            if (toHex) {
                base64Res = toHex(secretMessageEncrypted).substring(2);
            } else base64Res = new String(Base64.encode(secretMessageEncrypted, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {

        }
        return base64Res;
    }

    /**
     * Encrypts str with a fresh random AES key and IV, then appends them as data_2, RSA-encrypted
     * for serverPublicKey. Result: hex(Base64(ciphertext)) + "&data_2=" + hex(RSA(iv + key)). The
     * server reads the 32 characters as IV first, then key.
     */
    public static String encryptPayload(String str) {
        String result = "";
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding ");

            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            byte[] keyData = new byte[16];
            sr.nextBytes(keyData);
            String k = new String(Base64.encode(keyData, Base64.DEFAULT), "UTF-8");
            // The first 16 of the 24 Base64 characters become the key, used as ASCII bytes. The IV
            // below is made the same way.
            k = k.substring(0, 16);
            byte[] ivData = new byte[16];
            sr.nextBytes(ivData);
            String iv = new String(Base64.encode(ivData, Base64.DEFAULT), "UTF-8");
            iv = iv.substring(0, 16);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec(k.getBytes("UTF-8"), "AES");
            c.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] enc = c.doFinal(str.getBytes("UTF-8"));
            result = toHex(new String(Base64.encode(enc, Base64.DEFAULT), "UTF-8").getBytes()).substring(2);

            result += "&data_2=";
            return result + rsaEncrypt(iv + k, serverPublicKey, true);
        } catch (Exception e2) {
            // Returns what was built so far, which is "" unless the ciphertext had already been
            // encoded.
            return result;
        }
    }

    public static void styleSmallText(TextView textView, int fontSize, boolean bold) {
        styleText(textView, fontSize, 0, bold, "#40403f");
    }

    public static void styleBodyText(TextView textView, int fontSize) {
        styleText(textView, fontSize, 0, false, "#40403f");
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the logout confirmation on dialogActivity when set, otherwise on currentActivity. ANO
     * resets, saves both copies and returns to login.
     */
    public static void showLogoutDialog() {
        Activity act = currentActivity;
        if (dialogActivity != null) act = dialogActivity;

        final LinearLayout layout = new LinearLayout(act);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        final LinearLayout layoutHeader = new LinearLayout(act);
        layoutHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtil.dp(40)));
        layoutHeader.setOrientation(LinearLayout.HORIZONTAL);

        final TextView textHeader = new TextView(act);
        final LinearLayout.LayoutParams theaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        theaderParams.setMargins(AppUtil.dp(20), 0, 0, 0);
        theaderParams.weight = 1f;
        textHeader.setLayoutParams(theaderParams);
        textHeader.setGravity(Gravity.CENTER_VERTICAL);
        textHeader.setText("Odhlášení");
        AppUtil.styleText(textHeader, 16, 0, true, "#ffffff");
        layoutHeader.setBackgroundColor(Color.parseColor("#40403f"));

        final ImageView imageClose = new ImageView(act);
        final LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(
                AppUtil.dp(40), AppUtil.dp(40));
        iparams.gravity = Gravity.CENTER_VERTICAL;
        imageClose.setImageResource(R.drawable.krizekbily);
        imageClose.setLayoutParams(iparams);

        layoutHeader.addView(textHeader);
        layoutHeader.addView(imageClose);
        layout.addView(layoutHeader);

        final TextView textChat = new TextView(act);
        final LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tparams.setMargins(AppUtil.dp(20), AppUtil.dp(10), AppUtil.dp(20), AppUtil.dp(10));
        textChat.setText("Opravdu chcete odhlásit z aplikace?");
        AppUtil.styleSmallText(textChat, 15, false);
        textChat.setLayoutParams(tparams);

        layout.addView(textChat);

        final LinearLayout buttonLayout = new LinearLayout(act);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        final LinearLayout.LayoutParams blparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppUtil.dp(35));
        blparams.setMargins(AppUtil.dp(20), AppUtil.dp(10), AppUtil.dp(20), AppUtil.dp(10));
        buttonLayout.setLayoutParams(blparams);

        final TextView textCancel = new TextView(act);
        textCancel.setText("NE");
        AppUtil.styleText(textCancel, 14, 0, true, "#ffffff");
        textCancel.setPadding(AppUtil.dp(10), AppUtil.dp(5), AppUtil.dp(10), AppUtil.dp(5));
        textCancel.setBackgroundResource(R.drawable.tmayoval);
        textCancel.setGravity(Gravity.CENTER);

        final View viewEmpty = new View(act);
        LinearLayout.LayoutParams eparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        eparams.weight = 1;
        viewEmpty.setLayoutParams(eparams);

        final TextView textOk = new TextView(act);
        textOk.setText("ANO");
        LinearLayout.LayoutParams oparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        AppUtil.styleText(textOk, 14, 0, true, "#ffffff");
        textOk.setLayoutParams(oparams);
        oparams.gravity = Gravity.RIGHT;
        textOk.setPadding(AppUtil.dp(10), AppUtil.dp(5), AppUtil.dp(10), AppUtil.dp(5));
        textOk.setBackgroundResource(R.drawable.tmayoval);
        textOk.setGravity(Gravity.CENTER_VERTICAL);

        // NE gets the measured width of ANO so both buttons are the same width.
        textOk.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int buttonWidth = textOk.getMeasuredWidth();

        textCancel.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth,
                LinearLayout.LayoutParams.MATCH_PARENT));

        buttonLayout.addView(textCancel);
        buttonLayout.addView(viewEmpty);
        buttonLayout.addView(textOk);
        layout.addView(buttonLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        textOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                resetAndSave();
                openActivity(MainActivity.class);
            }
        });
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Returns true when the check itself throws, so a failed lookup doesn't block syncing.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = true;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                result = false;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Arms a 5-second window; checkPinTimer() locks only if it runs after the window ends. Ignored
     * while locked.
     */
    public static void armPinTimer() {
        if (pinLocked) return;
        pinTimerArmed = true;
        pinTimeout = Calendar.getInstance();
        pinTimeout.add(Calendar.SECOND, 5);
    }

    public static int countSelected() {
        int count = 0;
        for (int i = 0; i < recipientEntries.size(); i++) {
            if (recipientEntries.get(i).selected) count++;
        }

        return count;
    }

    /**
     * With the phone permission, and skipPhonePermission false, returns true only when both slots
     * hold a subscription, refreshing subId1/2 and iccId1/2. Otherwise, from API 26: true when
     * both or neither SIM is ready, false when exactly one is. On API 23–25: true on multi-SIM
     * phones. Below that: true. Returns false without a context.
     */
    public static boolean checkSimState(final boolean skipPhonePermission) {
        if (getContext() == null) return false;

        TelephonyManager tel = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (!skipPhonePermission && ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionManager ss = null;
            boolean managerReady = true;
            try {
                ss = (SubscriptionManager) getContext().getSystemService
                        (Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                iccId1 = "";
                subId1 = -1;
                iccId2 = "";
                subId2 = -1;
            } catch (Exception e) {
                managerReady = false;
            }

            if (managerReady) {
                boolean isOk = false;
                try {
                    SubscriptionInfo si = ss.getActiveSubscriptionInfoForSimSlotIndex(0);
                    subId1 = si.getSubscriptionId();
                    readSim1Iccid(si);
                    isOk = true;
                } catch (Exception e) {
                }

                try {
                    SubscriptionInfo di = ss.getActiveSubscriptionInfoForSimSlotIndex(1);
                    subId2 = di.getSubscriptionId();
                    readSim2Iccid(di);
                } catch (Exception e) {
                    isOk = false;
                }

                return isOk;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && tel != null) {
            int sim1 = tel.getSimState(0);
            int sim2 = tel.getSimState(1);
            if ((sim1 == TelephonyManager.SIM_STATE_READY)
                    && (sim2 == TelephonyManager.SIM_STATE_READY)) {
                return true;
            }
            return (sim1 != TelephonyManager.SIM_STATE_READY)
                    && (sim2 != TelephonyManager.SIM_STATE_READY);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && tel != null) {
            return tel.getPhoneCount() > 1;
        }
        return true;
    }

    /**
     * Adds a line for the next sync. A line already in the queue is not added again, whatever its
     * requestId. saveRequested is set even for an empty line.
     */
    public static void queueServerLine(String line, int requestId, String module) {
        saveRequested = true;
        if (line == null || line.isEmpty()) return;
        boolean alreadyQueued = false;
        for (final StoredState queued : DataStore.serverQueue) {
            if (queued.line.equals(line)) {
                alreadyQueued = true;
                break;
            }
        }
        if (alreadyQueued) return;

        final StoredState state = new StoredState();
        state.line = line;
        state.requestId = requestId;
        state.queuedAt = Calendar.getInstance().getTime();
        state.module = module;
        DataStore.serverQueue.add(state);

        syncNeeded = true;
    }

    public static void refreshSmsUi(int smsKey) {

        if (currentActivity != null) {
            String clsName = currentActivity.getClass().getSimpleName();
            if (clsName.equals("DetailSMS")) {
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((DetailSMS) currentActivity).updateProgress();
                    }
                });
            } else if (clsName.equals("PrehledSMS")) {
                ((PrehledSMS) currentActivity).refreshRow(smsKey);
            }

            if (serviceSuppressed == false) {
                Intent intent = new Intent(currentActivity, MyService.class);
                currentActivity.startService(intent);
            }
        }
    }

    /**
     * Offers the first profile that has a text and is not flagged, pending or hidden. flagged is
     * set while the dialog is built, so each profile is offered once. ODESLAT marks it pending for
     * SendTask.
     */
    public static void showPendingDialog() {
        Profile pi = null;
        for (Profile mi : DataStore.profiles) {
            if (mi.note == null || mi.note.isEmpty()) continue;
            if (mi.flagged) continue;
            if (mi.pending) continue;
            if (mi.hidden) continue;

            pi = mi;
            break;
        }
        if (pi == null || currentActivity == null) return;
        final Profile fInfo = pi;
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                fInfo.flagged = true;
                final LinearLayout layout = new LinearLayout(currentActivity);
                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundResource(R.drawable.bilyoval);

                final LinearLayout layoutHeader = new LinearLayout(currentActivity);
                layoutHeader.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(50)));
                layoutHeader.setOrientation(LinearLayout.HORIZONTAL);

                final TextView textHeader = new TextView(currentActivity);
                final LinearLayout.LayoutParams theaderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                theaderParams.setMargins(dp(40), 0, 0, 0);
                theaderParams.weight = 1f;
                textHeader.setLayoutParams(theaderParams);
                textHeader.setGravity(Gravity.CENTER);
                textHeader.setText("ODESLAT ZPRÁVU");
                AppUtil.styleText(textHeader, 16, 0, true, "#ffffff");
                layoutHeader.setBackgroundResource(R.drawable.ovalsmstmavy);

                final ImageView imageClose = new ImageView(currentActivity);
                final LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(
                        dp(40), dp(40));
                iparams.gravity = Gravity.CENTER_VERTICAL;
                imageClose.setImageResource(R.drawable.krizekbily);
                imageClose.setLayoutParams(iparams);

                layoutHeader.addView(textHeader);
                layoutHeader.addView(imageClose);
                layout.addView(layoutHeader);

                final TextView textMessage = new TextView(currentActivity);
                final LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tparams.setMargins(AppUtil.dp(20), AppUtil.dp(10), AppUtil.dp(20), AppUtil.dp(0));
                textMessage.setLayoutParams(tparams);
                textMessage.setText(Html.fromHtml("<i>Vaše zpráva:</i>"));
                AppUtil.styleBodyText(textMessage, 14);

                layout.addView(textMessage);

                final ScrollView scrollMsg = new ScrollView(currentActivity);
                LinearLayout.LayoutParams smparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                smparams.setMargins(AppUtil.dp(20), AppUtil.dp(10), AppUtil.dp(20), AppUtil.dp(10));
                scrollMsg.setLayoutParams(smparams);
                scrollMsg.setBackgroundResource(R.drawable.ovalsmsfull);

                final LinearLayout smLayout = new LinearLayout(currentActivity);
                final LinearLayout.LayoutParams slparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                slparams.setMargins(AppUtil.dp(15), AppUtil.dp(5), AppUtil.dp(15), AppUtil.dp(5));
                smLayout.setLayoutParams(slparams);
                smLayout.setOrientation(LinearLayout.VERTICAL);

                final TextView textEm = new TextView(currentActivity);
                textEm.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textEm.setText(fInfo.text);
                textEm.setMinHeight(dp(40));
                AppUtil.styleSmallText(textEm, 15, true);
                smLayout.addView(textEm);

                scrollMsg.addView(smLayout);
                layout.addView(scrollMsg);

                final TextView textReceivers = new TextView(currentActivity);
                LinearLayout.LayoutParams r2params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                r2params.setMargins(dp(20), dp(10), dp(20), dp(0));
                textReceivers.setLayoutParams(r2params);
                textReceivers.setText(Html.fromHtml("<i>Příjemci zprávy:</i>"));
                AppUtil.styleBodyText(textReceivers, 14);
                layout.addView(textReceivers);

                final View vBorder2 = new View(currentActivity);
                LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, dp(2));
                bparams.setMargins(dp(20), dp(10), dp(20), dp(10));
                vBorder2.setLayoutParams(bparams);
                vBorder2.setBackgroundColor(Color.parseColor("#d9d9d8"));
                layout.addView(vBorder2);

                final ScrollView scrollRcp = new ScrollView(currentActivity);
                LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rparams.setMargins(AppUtil.dp(20), AppUtil.dp(5), AppUtil.dp(20), AppUtil.dp(5));
                scrollRcp.setLayoutParams(rparams);

                final LinearLayout recipientsLayout = new LinearLayout(currentActivity);
                final LinearLayout.LayoutParams rlparams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                rlparams.setMargins(AppUtil.dp(15), AppUtil.dp(5), AppUtil.dp(15), AppUtil.dp(5));
                recipientsLayout.setLayoutParams(rlparams);
                recipientsLayout.setOrientation(LinearLayout.VERTICAL);
                scrollRcp.addView(recipientsLayout);
                layout.addView(scrollRcp);

                // Insert rows:
                int lessened = 0;
                int lessSize = 4;
                for (int i = 0; i < fInfo.entries.size(); i++) {
                    final ProfileEntry ci = fInfo.entries.get(i);

                    final LinearLayout row = new LinearLayout(currentActivity);
                    LinearLayout.LayoutParams lrparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    lrparams.setMargins(0, AppUtil.dp(5), 0, AppUtil.dp(5));
                    row.setLayoutParams(lrparams);
                    row.setOrientation(LinearLayout.HORIZONTAL);

                    final ImageView image = new ImageView(currentActivity);
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(17), dp(17));
                    imageParams.setMargins(0, AppUtil.dp(3), AppUtil.dp(10), 0);
                    image.setImageResource(R.drawable.sipkarightsms);
                    image.setLayoutParams(imageParams);
                    row.addView(image);

                    final TextView textName = new TextView(currentActivity);
                    LinearLayout.LayoutParams lmparams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    textName.setLayoutParams(lmparams);
                    textName.setMinHeight(dp(20));
                    textName.setGravity(Gravity.CENTER_VERTICAL);
                    lmparams.weight = 1;
                    textName.setText(ci.getDisplayName());
                    row.addView(textName);

                    final TextView textRecipient = new TextView(currentActivity);
                    textRecipient.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    textRecipient.setGravity(Gravity.CENTER_VERTICAL);
                    textRecipient.setMinHeight(dp(20));
                    textRecipient.setText("(" + ci.recipient + ")");
                    row.addView(textRecipient);

                    // Only the first 4 recipients show; the rest hide behind the "+ N" link.
                    if (i >= lessSize) {
                        lessened++;
                        row.setVisibility(View.GONE);
                    }
                    recipientsLayout.addView(row);
                }

                if (lessened > 0) {
                    final TextView textMore = new TextView(currentActivity);

                    // Czech plural: "další" up to 4, "dalších" from 5. Example: 7 recipients → 3
                    // hidden → "+ 3 další".
                    textMore.setText("+ " + lessened + ((lessened < 5) ? " další" : " dalších"));
                    AppUtil.styleText(textMore, 14, 0, false, "#7d4689");
                    LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    mparams.setMargins(0, 0, AppUtil.dp(35), 0);
                    mparams.gravity = Gravity.RIGHT;
                    textMore.setLayoutParams(mparams);
                    layout.addView(textMore);

                    textMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Grows the list by 20 dp before revealing the hidden rows.
                            AppUtil.setViewSize(scrollRcp, 0,
                                    (int) (scrollRcp.getMeasuredHeight() + AppUtil.dp(20)));
                            for (int i = 0; i < recipientsLayout.getChildCount(); i++) {
                                recipientsLayout.getChildAt(i).setVisibility(View.VISIBLE);
                            }
                            textMore.setVisibility(View.GONE);
                        }
                    });
                }

                final TextView btnSend = new TextView(currentActivity);
                btnSend.setText("ODESLAT");
                LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(
                        dp(200), dp(40));
                sparams.gravity = Gravity.CENTER_HORIZONTAL;
                AppUtil.styleText(btnSend, 16, 0, true, "#ffffff");
                btnSend.setLayoutParams(sparams);
                sparams.setMargins(0, AppUtil.dp(20), 0, AppUtil.dp(20));
                btnSend.setGravity(Gravity.CENTER);
                btnSend.setBackgroundResource(R.drawable.smsovalbutton);

                layout.addView(btnSend);

                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setView(layout);
                final AlertDialog dialog = builder.create();

                dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Confirming here is the only step shown that marks the profile for
                        // sending.
                        fInfo.pending = true;
                        hasPendingNotice = true;
                        refreshDetailUi(fInfo.id);
                    }
                });
                imageClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
            }
        });
    }

    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width != 0) params.width = width;
        if (height != 0) params.height = height;
        view.setLayoutParams(params);
    }

    public static void refreshDetailUi(int smsKey) {

        if (currentActivity != null) {
            String clsName = currentActivity.getClass().getSimpleName();
            if (clsName.equals("DetailSMS")) {
                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((DetailSMS) currentActivity).refreshRows();
                    }
                });
            } else if (clsName.equals("PrehledSMS")) {
                ((PrehledSMS) currentActivity).refreshRow(smsKey);
            }

            if (serviceSuppressed == false) {
                Intent intent = new Intent(currentActivity, MyService.class);
                currentActivity.startService(intent);
            }
        }
    }

    /**
     * Returns true only when sending may start now. When a permission is missing it is requested
     * and false is returned. 100 ms later, unless the PIN timer is armed, a dialog points to
     * system settings if the permission can no longer be requested.
     */
    public static boolean checkSendPermissions() {
        if (getContext() == null || currentActivity == null) return false;
        Handler handler;
        Runnable runnable;
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.SEND_SMS}, 99);
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!pinTimerArmed && checkPermissionState(currentActivity,
                            Manifest.permission.SEND_SMS) == 2) {
                        Builder builder = new Builder(currentActivity);
                        builder.setCancelable(true);
                        builder.setTitle("Oprávnění SMS");
                        builder.setMessage("K odesílání SMS je potřeba povolit potřebné oprávnění. "
                                + "Oprávnění SMS je nutné povolit v Nastavení aplikace v systému Android. "
                                + "Do nastavení se přesunete kliknutím tlačítka Přejít do Nastavení.");

                        DialogIgnoreClick ignoreClick = new DialogIgnoreClick();
                        builder.setNegativeButton("Zrušit", ignoreClick);

                        AppSettingsClick settingsClick = new AppSettingsClick();
                        builder.setPositiveButton("Přejít do Nastavení", settingsClick);
                        builder.create().show();
                    }
                }
            };
        } else {
            // READ_PHONE_STATE is required only on API 26 exactly. On every other level SEND_SMS
            // alone is enough.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            ActivityCompat.requestPermissions(currentActivity,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 99);
            handler = new Handler(Looper.getMainLooper());
            runnable = new Runnable() {
                @Override
                public void run() {
                    if (!pinTimerArmed && checkPermissionState(currentActivity,
                            Manifest.permission.READ_PHONE_STATE) == 2) {
                        Builder builder = new Builder(currentActivity);
                        builder.setCancelable(true);
                        builder.setTitle("Oprávnění Telefon");
                        builder.setMessage("K odesílání SMS je potřeba povolit potřebné oprávnění. "
                                + "Oprávnění Telefon je nutné povolit v Nastavení aplikace v systému Android. "
                                + "Do nastavení se přesunete kliknutím tlačítka Přejít do Nastavení.");

                        DialogDismissClick dismissClick = new DialogDismissClick();
                        builder.setNegativeButton("Zrušit", dismissClick);

                        AppSettingsClick settingsClick
                                = new AppSettingsClick();
                        builder.setPositiveButton("Přejít do Nastavení", settingsClick);

                        builder.create().show();
                    }
                }
            };
        }
        handler.postDelayed(runnable, 100);
        return false;
    }

    /**
     * Today → "H:mm". Yesterday → "Včera, H:mm". Same week of the same year → weekday name and
     * time. Older → "d.M." plus the year when it is not the current year. Yesterday is checked
     * before the week.
     */
    public static String formatDateLabel(Date d) {
        if (d == null) return "";
        // určit, zda je datum dnešní,
        // nebo včerejší,
        // nebo aktuální týden,
        // nebo jinak zobrazit datum

        Calendar now = Calendar.getInstance();
        Calendar whenDate = Calendar.getInstance();
        whenDate.setTime(d);
        now.setTimeZone(TimeZone.getDefault());

        boolean isCurrentYear = (now.get(Calendar.YEAR) == whenDate.get(Calendar.YEAR));
        // WEEK_OF_YEAR follows the default locale's first day of the week. Requiring the same year
        // means a week spanning two years falls back to the date form.
        boolean isCurrentWeek = isCurrentYear && (now.get(Calendar.WEEK_OF_YEAR) == whenDate.get(Calendar.WEEK_OF_YEAR));
        boolean isToday = (now.get(Calendar.YEAR) == whenDate.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == whenDate.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == whenDate.get(Calendar.DAY_OF_MONTH));

        now.add(Calendar.DAY_OF_MONTH, -1);

        boolean isYesterday = (now.get(Calendar.YEAR) == whenDate.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == whenDate.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) == whenDate.get(Calendar.DAY_OF_MONTH));

        String datePart = "";

        if (isToday) {
            datePart = "";
        } else if (isYesterday) {
            datePart = "Včera";
        } else {
            if (isCurrentWeek) {
                int day = whenDate.get(Calendar.DAY_OF_WEEK);
                if (Calendar.MONDAY == day) datePart = "Pondělí";
                else if (Calendar.TUESDAY == day) datePart = "Úterý";
                else if (Calendar.WEDNESDAY == day) datePart = "Středa";
                else if (Calendar.THURSDAY == day) datePart = "Čtvrtek";
                else if (Calendar.FRIDAY == day) datePart = "Pátek";
                else if (Calendar.SATURDAY == day) datePart = "Sobota";
                else if (Calendar.SUNDAY == day) datePart = "Neděle";
            } else {
                datePart = Integer.toString(whenDate.get(Calendar.DAY_OF_MONTH))
                        + "." + Integer.toString(whenDate.get(Calendar.MONTH) + 1)
                        + "." + ((isCurrentYear) ? "" : Integer.toString(whenDate.get(Calendar.YEAR)));
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
        String timePart = sdf.format(whenDate.getTime());

        String result;
        if (datePart == null || datePart.isEmpty()) result = timePart;
        else result = datePart + ", " + timePart;

        return result;

    }

    /**
     * Claims the fetch slot without requesting a full reload.
     */
    public static boolean canFetchNow() {
        return requestFetch(false);
    }

    /**
     * Each saveAllFiles() call writes the older copy of every data/fN pair. Calling it twice
     * therefore overwrites both copies. With a single call, the copy from before the reset would
     * survive as a backup, and loadAllData() could fall back to it.
     */
    public static void resetAndSave() {
        resetState();
        saveAllFiles();
        saveAllFiles();
        saveSession();
        dataLoaded = true;
    }

    /**
     * Allows one fetch per minute; earlier calls only show the seconds left, at least 1. It
     * touches the top bar views of currentActivity, so call it on the UI thread of a screen that
     * has them.
     */
    public static boolean requestFetch(boolean immediate) {
        boolean result = false;
        Calendar cal = Calendar.getInstance();
        if (nextFetchTime.after(cal)) {
            long diff = nextFetchTime.getTime().getTime()
                    - cal.getTime().getTime();
            // Example: 30.7 s left → diff / 1000 = 30.
            int secs = (int) (diff / 1000);
            showToast("Dotaz je možné opakovat za " + (secs >= 1 ? secs : 1) + " vteřin");
        } else {
            if (immediate) {
                fetchAllRequested = true;
                showToast("Požadavek na načtení dat se odesílá");
            }
            nextFetchTime = Calendar.getInstance();
            nextFetchTime.add(Calendar.MINUTE, 1);
            progressVisible = true;
            currentActivity.findViewById(R.id.buttontopright).setEnabled(false);
            currentActivity.findViewById(R.id.topprogress).setVisibility(View.VISIBLE);
            result = true;
        }
        return result;
    }

    /**
     * 0 for empty text; otherwise the number of parts the default SmsManager would send, at least
     * 1.
     */
    public static int countSmsParts(String smsText) {
        if (smsText == null || smsText.isEmpty()) return 0;

        int re;
        SmsManager sm = SmsManager.getDefault();
        re = sm.divideMessage(smsText).size();
        if (re < 1) re = 1;
        return re;
    }

    /**
     * installPermissionPending takes priority: that call only installs and skips the PIN check.
     * Otherwise, with a PIN set, the lock is cleared and set again only when the timer armed by
     * armPinTimer() has run past 5 s. The timer is disarmed on every call.
     */
    public static void checkPinTimer() {
        if (installPermissionPending) {
            installUpdate();
            installPermissionPending = false;

        } else {
            if (pinHash != null && !pinHash.isEmpty()) {
                pinLocked = false;
                if (pinTimerArmed) {
                    Calendar cal = Calendar.getInstance();
                    if (cal.after(pinTimeout)) {
                        pinLocked = true;

                        if (currentActivity == null) return;
                        // Already on the PIN screen, so no second one is stacked.
                        if (currentActivity.getClass().getSimpleName().equals("Pin")) return;

                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pinScreenPending = true;
                                currentActivity.startActivity(new Intent(currentActivity, Pin.class));
                            }
                        });
                    }
                }
                pinTimerArmed = false;
            }
        }
    }

    /**
     * False whenever a is null, even when b is null too.
     */
    public static boolean equalsSafe(String a, String b) {
        if (a == null) return false;
        return a.equals(b);
    }

    public static void showAlert(String title, final String message) {
        showDialog(title, message, null, currentActivity);
    }

    /**
     * action is {button label, Class}, and that button opens the screen. Without an action the
     * button only closes the dialog. Nothing happens when activity is null.
     */
    public static void showDialog(String title, final String message, final Object[] action, final Activity activity) {
        if (activity == null) return;
        try {
            currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Builder builder = new Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle(title);

                    builder.setMessage(message);

                    if (action != null) {
                        builder.setPositiveButton((String) action[0],
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openActivity((Class) action[1]);
                                    }
                                });
                    } else {
                        DialogInterface.OnClickListener okClick
                                = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };
                        builder.setPositiveButton(builder.getContext().getText(
                                android.R.string.yes), okClick);
                    }
                    builder.create().show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Uses the platform default charset. Base64.DEFAULT ends the text with a newline, which stays
     * in every string built from it. Returns "" on failure.
     */
    public static String sha256Base64(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes());
            return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Clears the notice only when no profile is still pending.
     */
    public static void clearUpdateFlag() {
        for (final Profile ei : DataStore.profiles) {
            if (ei.pending) {
                return;
            }
        }
        hasPendingNotice = false;
    }

    public static void deleteUpdateFile() {
        File updateFile = new File(getUpdateUri().getPath());
        if (updateFile.exists()) {
            updateFile.delete();
        }
    }

    /**
     * Needs currentActivity. logoutPending stops loadAllData() from reloading the files during the
     * reset, and the ElraRo service is stopped before it.
     */
    public static void restartApp() {
        NotificationManager notificationManager =
                (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        logoutPending = true;
        fontStep = 1;
        currentActivity.stopService(new Intent(currentActivity, ElraRo.class));
        resetAndSave();
        currentActivity.startActivity(new Intent(currentActivity.getApplicationContext(), MainActivity.class));
        currentActivity.finish();
    }

    public static String formatDate(Date date, String pattern) {
        if (date == null) return "";
        try {
            return new SimpleDateFormat(pattern).format(Long.valueOf(date.getTime()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Uses appContext first, then the activity's application context. Returns null when neither
     * exists.
     */
    public static Context getContext() {
        if (appContext != null) return appContext;
        if (currentActivity != null) return currentActivity.getApplicationContext();
        return null;
    }

    /**
     * Scales by screen width / 411.43 and truncates; screenWidthOverride replaces the display
     * width when positive. Example: 45 at 1080 px → 118. Zero returns 0 without touching
     * currentActivity; any other value needs it.
     */
    public static int dp(float value) {
        if (value == 0.0F) return 0;
        int width = screenWidthOverride;
        return (int) ((width <= 0 ? (double) currentActivity.getResources().getDisplayMetrics().widthPixels : width)
                / 411.42857142857144 * value);
    }

    /**
     * Picks the pattern from the text's shape. Contains '.' → "d.M.yyyy HH:mm:ss". 19 chars with
     * ':' at index 13 → "yyyy-MM-dd HH:mm:ss", which is the format formatDate() writes for sync
     * dates. 19 chars with '-' at index 10 → all dashes. Any other 19 chars → dashes in the time.
     * 10 chars → date only. Anything else, or a failed parse, gives null. Parsing uses the default
     * time zone.
     */
    public static Date parseDate(String str) {
        if (str == null || str.isEmpty()) return null;
        String pattern;
        if (str.contains(".")) {
            pattern = "d.M.yyyy HH:mm:ss";
        } else if (str.length() == 19 && str.charAt(13) == ':') {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else if (str.length() == 19 && str.charAt(10) == '-') {
            pattern = "yyyy-MM-dd-HH-mm-ss";
        } else if (str.length() == 19) {
            pattern = "yyyy-MM-dd HH-mm-ss";
        } else {
            if (str.length() != 10) return null;
            pattern = "yyyy-MM-dd";
        }
        return parseDateWithFormat(str, pattern);
    }

    public static Date parseDateWithFormat(String str, String pattern) {
        Date date = null;
        try {
            date = new SimpleDateFormat(pattern).parse(str);
        } catch (Exception e) {
        }
        return date;
    }

    public static int screenHeight() {
        int height = screenHeightOverride;
        return height <= 0 ? currentActivity.getResources().getDisplayMetrics().heightPixels : height;
    }

    public static int screenWidth() {
        int width = screenWidthOverride;
        return width <= 0 ? currentActivity.getResources().getDisplayMetrics().widthPixels : width;
    }

    /**
     * Rebuilds the selectable recipients: group members with a valid number first, then employees.
     * A previous selection is kept by matchKey, looked up only among entries of the same kind
     * (fromContacts).
     */
    public static void buildRecipientEntries() {
        ArrayList<RecipientEntry> list = new ArrayList<>();
        for (ReportRecord group : DataStore.groups) {
            int order = 0;
            for (MessageRecord contact : DataStore.contacts) {
                if (contact.groupId.equals(group.id)) {
                    // order counts every member of the group, including those skipped for an
                    // invalid number.
                    order++;
                    if (isValidPrefix(contact.phone)) {
                        RecipientEntry entry = new RecipientEntry();
                        entry.displayName = contact.getDisplayName();
                        entry.source = group.categoryKey;
                        entry.matchKey = contact.id;
                        group.getDisplayName();
                        entry.address = group.id;
                        entry.tag = contact.phone;
                        entry.order = order;
                        // Zachovat předchozí výběr:
                        for (RecipientEntry previous : recipientEntries) {
                            if (!previous.fromContacts && previous.matchKey.equals(entry.matchKey)) {
                                entry.selected = previous.selected;
                                break;
                            }
                        }
                        list.add(entry);
                    }
                }
            }
        }
        for (ExtendedContactRecord employee : DataStore.employees) {
            // Leaves out the employee whose id equals accountStatus, and any invalid number.
            if (employee.id.equals(accountStatus) || !isValidPrefix(employee.phone)) {
                continue;
            }
            RecipientEntry entry = new RecipientEntry();
            entry.displayName = employee.getDisplayName();
            entry.source = "-3";
            entry.matchKey = employee.id;
            employee.getDisplayName();
            entry.address = employee.id;
            entry.tag = employee.phone;
            entry.fromContacts = true;
            for (RecipientEntry previous : recipientEntries) {
                if (previous.fromContacts && previous.matchKey.equals(entry.matchKey)) {
                    entry.selected = previous.selected;
                    break;
                }
            }
            list.add(entry);
        }
        // Refilled in place, so code holding a reference to recipientEntries sees the new entries.
        recipientEntries.clear();
        recipientEntries.addAll(list);
    }

    // Název novějšího ze dvojice souborů (pro čtení):
    public static String getFileName(String name) {
        // On equal timestamps this returns the "1" copy, and getWriteFileName() then writes "0".
        // When neither file exists it returns "0.dat", and loadDataFile() treats that missing file
        // as loaded.
        String result;
        try {
            File file0 = getContext().getFileStreamPath(name + "0.dat");
            File file1 = getContext().getFileStreamPath(name + "1.dat");
            if (file0 != null && file1 != null && file0.exists() && file1.exists()) {
                if (file0.lastModified() <= file1.lastModified()) {
                    result = name + "1.dat";
                } else {
                    result = name + "0.dat";
                }
            } else if (file0 == null || !file0.exists()) {
                if (file1 != null && file1.exists()) {
                    result = name + "1.dat";
                } else {
                    result = "";
                }
            } else {
                result = name + "0.dat";
            }
            if (result.isEmpty()) {
                result = name + "0.dat";
            }
        } catch (Exception e) {
            result = name + "0.dat";
        }
        return result;
    }

    // Název staršího ze dvojice souborů (pro zápis):
    public static String getWriteFileName(String name) {
        // Returns the copy that getFileName() would not read: the missing one, or the older one. A
        // write that fails part-way therefore leaves the newest good copy intact. Examples: only
        // data0.dat exists → data1.dat; both exist and data0 is newer → data1.dat; otherwise
        // data0.dat.
        String result;
        try {
            File file0 = getContext().getFileStreamPath(name + "0.dat");
            File file1 = getContext().getFileStreamPath(name + "1.dat");
            if (file0 != null && file0.exists()) {
                if (file1 == null || !file1.exists()) {
                    return name + "1.dat";
                }
                if (file0.lastModified() > file1.lastModified()) {
                    return name + "1.dat";
                }
            }
            result = name + "0.dat";
        } catch (Exception e) {
            result = name + "0.dat";
        }
        return result;
    }

    public static void startService() {
        boolean disabled = serviceDisabled;
        Activity activity = currentActivity;
        if (activity != null && !disabled) {
            try {
                Context context = activity.getApplicationContext();
                context.startService(new Intent(context, ElraRo.class));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Login and startup step, run in the background. Creates missing keys, then either registers
     * the device (login entered, no token yet) or runs a first sync with the token. It calls
     * updateLoginView() on currentActivity cast to MainActivity, so it must run while that screen
     * is current.
     */
    public static class ConnectTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            taskRunning = true;

            lastError = "";
            // Kontrola klíčů:
            if (publicKey == null || privateKey == null) {
                // A new key pair also gets a new deviceSeed. encryptionKey is kept if it exists,
                // because deriveKey() depends on it.
                deviceSeed = sha256Base64("" + new BigInteger(256, new SecureRandom()));

                if (encryptionKey == null || encryptionKey.isEmpty())
                    encryptionKey = sha256Base64("" + new BigInteger(256, new SecureRandom()));

                privateKey = null;
                publicKey = null;

                boolean success = false;
                // Below API 29, or when no key came out, the branch below is used. Any exception
                // in it ends in generateKeyPair().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    generateKeyPair();
                    // One non-null key is enough to count as success.
                    success = (privateKey != null) || (publicKey != null);
                }

                if (!success) {
                    try {
                        SecureRandom random = new SecureRandom();

                        BigInteger p = BigInteger.probablePrime(1024, random);
                        BigInteger q = BigInteger.probablePrime(1024, random);
                        p.multiply(q);

                        BigInteger ONE = BigInteger.ONE;
                        BigInteger z = (p.subtract(ONE).multiply(q.subtract(ONE)));

                        int bits = z.bitLength() - 1;
                        BigInteger e;

                        do {
                            e = BigInteger.probablePrime(bits, random);
                        } while (!z.gcd(e).equals(ONE));

                        e.modInverse(z);

                        KeyPair keyPair = null;
                        try {
                            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                            kpg.initialize(new RSAKeyGenParameterSpec(2048, e));
                            keyPair = kpg.generateKeyPair();
                        } catch (Exception ex) {
                        }

                        AppUtil.keyPair = keyPair;
                        publicKey = keyPair.getPublic();
                        privateKey = AppUtil.keyPair.getPrivate();

                    } catch (Exception ex) {
                        privateKey = null;
                        publicKey = null;
                        generateKeyPair();
                    }
                }
            }

            if (serverPublicKey == null) {
                serverPublicKey = parsePublicKey(
                        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsI4WwOit5szdcjfyl98NfO6j" +
                                "MBgbpDO00hX80ZnzZw/SfUMdPHRAIL9HZV2ojCbewCLFeYBm6cbeJJi0diXiYmqY" +
                                "v258smFNNQBZvZLBCnG2zczU61yYYGpgUTAdsvV2CNRFfOn9HtF7DgSl6e6+SDYc" +
                                "uFidmqgE55zrdzIByC18PayiZnEUl9hSBZKerSwgTCb9o90w8ZUFBXFZRDgtwdeB" +
                                "W8hVbl+W3XFBO1OTX9zz/lzlGkr6iy0UxDHMX2Bf+q9+Ym8cpgKsTFCVv5p8tYFy" +
                                "EOgEJcvUWMLalZjCrsbB+qH+0yOHJO7oorSUid7Cf3iwNNxPryW+axBT3lS+/QID" +
                                "AQAB");

            }
            // Registration: a login is entered but there is no prefix or token yet.
            if (userLogin != null && !userLogin.isEmpty() && accountPrefix != null && accountPrefix.isEmpty()
                    && authToken != null && authToken.isEmpty()) {
                String publicKeyHex = "";
                try {
                    publicKeyHex = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
                    publicKeyHex = toHex(publicKeyHex.getBytes("UTF-8")).substring(2);
                } catch (Exception e) {
                }
                // Our public key is sent as hex of its Base64 text, so the server can encrypt its
                // replies for privateKey.
                String sc = "data=" + publicKeyHex +
                        "&data_3=connect" +
                        "&data_1=";

                // Plaintext fields separated by "{-}": device name, a fixed "000", then the login.
                String loginInfo = "" + AppUtil.deviceModel() + "{-}000";
                loginInfo += "{-}" + userLogin;
                String res = postForm(sc + encryptPayload(loginInfo));
                // Known error words are matched before the length test below, so none of them is
                // taken as a token.
                if (res.equals("badpw")) {
                    res = "error-4";
                    lastError = res;
                } else if (res.equals("error-tosend")) {
                    res = "error-10";
                    lastError = res;
                } else if (res.equals("error-6")) {
                    lastError = "error-6";
                } else if (res.equals("error-1")) {
                    lastError = "error-1";
                } else if (res.equals("ip-block") || res.equals("account-lock")
                        || res.equals("school-account")) {
                    lastError = res;
                } else if (res.isEmpty()) {
                    res = "error-empty";
                    lastError = res;
                } else if (res.equals("bad-pw") || res.equals("badpw")
                        || res.equals("ip-block") || res.equals("account-lock")
                        || res.equals("school-account")) {
                    lastError = res;
                } else {
                    if (res.equals("error-2")) {
                        lastError = "error-2";
                    } else if (res.length() > 8) {
                        // A reply longer than 8 characters is the credential: the first 4
                        // characters become accountPrefix and the rest authToken. Example:
                        // "ABCDxyz12345" → prefix "ABCD", token "xyz12345".
                        accountPrefix = res.substring(0, 4);
                        authToken = res.substring(4);
                        saveAllFiles();
                    } else {
                        res = "error-5";
                        lastError = res;
                    }
                }
            } else if (authToken != null && !authToken.isEmpty()) {
                String message;
                // A start that is already logged in skips the network. The empty message falls
                // into the branch below, which requests a full fetch and opens the next screen.
                if (!loggedIn) {
                    message = sendSync();
                } else {
                    message = "";
                }

                Class<? extends Activity> screen;
                if (message.isEmpty() || message.equals("error-1") ||
                        message.equals("error-7") || message.equals("error-6")
                        || message.equals("error-tosend") || message.equals("nasems-error")) {
                    if (!loggedIn) {

                        ((MainActivity) currentActivity).updateLoginView();

                        showToast("Připojení se nezdařilo");

                        return "";
                    }
                    fetchAllRequested = true;
                    progressVisible = true;

                    // Screen order: StaraVerze when hasCredit(); else Pin when a PIN hash exists;
                    // else PinZmena to set one.
                    if (hasCredit()) {
                        screen = StaraVerze.class;
                    } else if (pinHash != null && !pinHash.isEmpty()) {
                        screen = Pin.class;
                    } else {
                        screen = PinZmena.class;
                    }

                    openActivity(screen);
                    startService();

                    return "";
                }
                if (!message.equals("badtoken")) {
                    if (message.equals("notactivatedtoken")) {

                        ((MainActivity) currentActivity).updateLoginView();

                        showAlert("", "Zařízení ještě nebylo aktivováno na webu");
                        return "";
                    }

                    if (loggedIn) {
                        fetchAllRequested = true;
                        progressVisible = true;
                    } else {
                        // First successful login: the reply replaces every list (force = true),
                        // then both file sets and the session file are written.
                        loggedIn = true;

                        applyServerResponse(message, true, false);
                        saveAllFiles();
                        saveSession();
                    }

                    if (hasCredit()) {
                        screen = StaraVerze.class;
                    } else if (pinHash != null && !pinHash.isEmpty()) {
                        screen = Pin.class;
                    } else {
                        screen = PinZmena.class;
                    }

                    openActivity(screen);
                    startService();
                    return "";
                }
                // badtoken: the credentials are cleared and the empty state is saved.
                authToken = "";
                accountPrefix = "";
                userLogin = "";
                loggedIn = false;
                resetAndSave();
            }

            ((MainActivity) currentActivity).updateLoginView();

            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            taskRunning = false;
        }
    }

    /**
     * Background sync round. Does nothing without a token or network.
     */
    public static class SyncTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            taskRunning = true;

            // May run with no screen open, so data is loaded from disk first.
            if (dataLoaded == false) loadAllData(appContext);

            if (authToken == null || authToken.isEmpty()) {
                taskRunning = false;
                return "";
            }

            String response;

            if (currentActivity == null) {
                if (isNetworkAvailable(appContext) == false) {
                    taskRunning = false;
                    return "";
                }
                try {
                    response = sendSync();
                    taskRunning = false;
                    return response;
                } catch (Exception ex) {

                }
            } else {
                if (isNetworkAvailable(appContext) == false) {
                    taskRunning = false;
                    return "";
                }
                try {
                    response = sendSync();
                    taskRunning = false;
                    return response;
                } catch (Exception ex) {

                }
            }

            taskRunning = false;
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            taskRunning = false;
        }
    }

    /**
     * Sends at most one SMS per run, for activeSmsRecord; the next entry needs another run. After
     * the last entry a record needs two more runs: the first hides it, the second clears pending
     * and releases it.
     */
    public static class SendTask extends AsyncTask {

        @Override
        public Object doInBackground(Object[] objects) {
            taskRunning = true;

            if (activeSmsRecord != null && checkSendPermissions()) {
                // More than 4 failures pause sending: every pending profile is released and a
                // dialog is shown.
                if (syncFailures <= 4) {
                    boolean allProcessed = true;
                    int skipped = 0;
                    for (final ProfileEntry ci : activeSmsRecord.entries) {
                        // Entries with 5 attempts or a status above 1 are skipped and counted.
                        if (ci.errors >= 5 || ci.status > 1) {
                            ++skipped;
                            continue;
                        }
                        if (ci.enabled == false) {
                            String message = ci.label;
                            // A personalised label takes precedence over the shared text.
                            sendSms(ci, message != null && !message.isEmpty() ? ci.label : activeSmsRecord.text);
                            allProcessed = false;
                            break;
                        }
                    }
                    if (allProcessed && !activeSmsRecord.hidden) {
                        activeSmsKey = -1;
                        activeSmsRecord.hidden = true;

                        // When entries were skipped, they are reset with resetState() and the
                        // detail view is refreshed.
                        if (skipped > 0) {
                            for (ProfileEntry ei : activeSmsRecord.entries) {
                                ei.resetState();
                            }
                            refreshDetailUi(activeSmsRecord.id);
                        }
                    } else if (allProcessed) {
                        activeSmsKey = -1;
                        activeSmsRecord.pending = false;
                        refreshSmsUi(activeSmsRecord.id);
                        activeSmsRecord = null;
                    }
                } else {
                    syncFailures = 0;
                    hasPendingNotice = false;
                    activeSmsRecord = null;

                    for (final Profile ei : DataStore.profiles) {
                        if (ei.pending) {
                            ei.pending = false;
                            refreshSmsUi(ei.id);
                        }
                    }

                    if (currentActivity != null)
                        currentActivity.runOnUiThread(new PausedSendDialog());
                }
            }

            taskRunning = false;
            return "";
        }

        @Override
        public void onPostExecute(Object o) {
            taskRunning = false;
        }
    }

    public static Typeface getBoldFont() {
        if (boldFont != null) return boldFont;
        try {
            if (getContext() == null) return null;
            boldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Bold.ttf");
            return boldFont;
        } catch (Exception e) {
            e.toString();
            return null;
        }
    }

    /**
     * Releases every pending profile and the active record, and sets sendQueueDirty.
     */
    public static void stopSendingSms() {
        for (final Profile ei : DataStore.profiles) {
            if (ei.pending) {
                ei.pending = false;
                refreshSmsUi(ei.id);
            }
        }
        sendInProgress = false;
        activeSmsKey = -1;
        activeSmsRecord = null;
        hasPendingNotice = false;
        sendQueueDirty = true;
    }

    /**
     * Downloads the update by POST, sending the token (data), the encrypted payload "1" (data_1)
     * and data_3=1. Calls the listener from this thread.
     */
    public static class UpdateDownloader extends Thread implements Runnable {
        public ProgressListener listener = null;
        public String savePath;
        public String url;

        public interface ProgressListener {
            void onProgress(long percentage);

            void onFinished();
        }

        public UpdateDownloader(String savePath, String url) {
            this.savePath = savePath;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                String data = "data=" + rsaEncrypt(authToken, serverPublicKey, true);
                data += "&data_1=";

                String body = encryptPayload("1");
                data += body;
                byte[] postData = (data + "&data_3=1").getBytes("UTF-8");

                HttpsURLConnection connection = (HttpsURLConnection) new URL(this.url).openConnection();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                connection.setDoOutput(true);
                connection.getOutputStream().write(postData);

                connection.connect();

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    output = currentActivity.openFileOutput("0.apk", Context.MODE_WORLD_READABLE);
                else {
                    output = new FileOutputStream(savePath);
                }

                byte data2[] = new byte[1024 * 4];
                long total = 0;
                int count;
                while ((count = input.read(data2)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (listener != null) listener.onProgress(100L * total / fileLength);
                    output.write(data2, 0, count);
                }

                output.flush();
                output.close();
                input.close();
                if (listener != null) listener.onFinished();
            } catch (Exception e) {
                // Cleanup runs only when a listener is set.
                if (listener != null) {
                    e.getMessage();
                    updateDownloading = false;
                    deleteUpdateFile();
                    showToast("Došlo k chybě při stahování aktualizace");
                }
            }
        }
    }

    public static class RecipientEntry {
        public String displayName;
        public String source;
        public String address;
        public String matchKey;
        public String tag;
        public boolean fromContacts;
        public int order;
        public boolean selected;
    }
}
