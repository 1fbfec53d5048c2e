package app.data;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Encrypts with AES/GCM under a key kept in the AndroidKeyStore, made on first use; the
 * counterpart of AppUtil.decryptWithKeystore. iv holds the IV of the last encryption.
 */
@TargetApi(Build.VERSION_CODES.M)
public class KeystoreCipher {

	 public byte[] iv;

	 public byte[] encrypt(String alias, String text) throws Exception {
	 KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
	 // AndroidKeyStore must be loaded, with a null parameter, before it can be queried.
	 keyStore.load(null);
	 SecretKey key;
	 // The key is made once per alias and reused afterwards, so earlier ciphertexts stay
	 // decryptable.
	 if (keyStore.containsAlias(alias)) {
	 key = ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
	 } else {
	 KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
	 generator.init(new KeyGenParameterSpec.Builder(alias,
	 KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
	 .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
	 .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
	 .build());
	 key = generator.generateKey();
	 }
	 Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
	 cipher.init(Cipher.ENCRYPT_MODE, key);
	 // GCM picks a fresh IV for each encryption. The IV must be kept with the ciphertext, because
	 // decryption needs the same one.
	 iv = cipher.getIV();
	 return cipher.doFinal(text.getBytes("UTF-8"));
	 }
}
