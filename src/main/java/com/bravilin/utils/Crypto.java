/*
 * Keeps one user's RSA key pair in a process-wide singleton and provides static helpers to parse,
 * format and apply RSA keys and to stream files through AES. openForUser or saveKeysForUser parse
 * the key strings, with the password for the private key, and fill the shared fields; only then
 * does isOpen turn true and decryptFromBase64 have a key to use. Public keys travel as PEM or bare
 * Base64 X.509 bytes; private keys travel as password-protected PEM or bare Base64 PKCS#8. The
 * attachment helpers run AES-256-CBC and hash the bytes they write with MD5.
 */
package com.bravilin.utils;

import android.util.Base64;
import android.util.Pair;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMReader;
import org.spongycastle.openssl.PEMWriter;
import org.spongycastle.openssl.PasswordFinder;

public class Crypto {
    private static final String ALGORITHM = "RSA";

    /**
     * Minimum modulus length in bits that readKeysFromKeychain accepts, so a stored 1024-bit key
     * is refused.
     */
    private static final int NUM_BITS = 2048;

    static {
        // Runs once when the class loads, so the provider is registered before any method here is
        // called.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static final String TAG = Crypto.class.getSimpleName();

    /**
     * Created lazily by getInstance and shared, so the key fields below form one state for every
     * caller.
     */
    private static Crypto mInstance;

    /**
     * isOpen needs this and mPublicKey to both be non-null.
     */
    private PrivateKey mPrivateKey;
    private PublicKey mPublicKey;
    /**
     * The private key text as supplied or stored, kept next to the parsed key so that
     * initQxLibCrypto and privateKeyString receive it unchanged.
     */
    private String mPrivateKeyString;
    private String mPrivateKeyPassword;

    /**
     * synchronized keeps two first callers from each creating an instance.
     */
    public static synchronized Crypto getInstance() {
        if (mInstance == null) {
            mInstance = new Crypto();
        }
        return mInstance;
    }

    /**
     * The password is remembered only when loading succeeds, so a wrong password leaves the
     * earlier value in place.
     */
    public boolean openForUser(String username, String password) {
        boolean result = readKeysFromKeychain(username, password);
        if(result) {
            mPrivateKeyPassword = password;
        }
        return result;
    }

    public void saveKeysForUser(String username, String password, String privateKeyString, String publicKeyString) throws Exception{
        // Both keys are cleared first, so if either parse below throws, isOpen reports false
        // instead of keeping the previous pair; the string and password fields change only after
        // both parses succeed.
        mPrivateKey = null;
        mPublicKey = null;
        mPrivateKey = getPrivateKeyFromString(privateKeyString, password);
        mPublicKey = getBase64PublicKeyFromString(publicKeyString);
        mPrivateKeyString = privateKeyString;
        mPrivateKeyPassword = password;
        // The public key is stored as re-encoded by publicKeyString, not as the caller's text,
        // while the private key text is stored exactly as given.
        QliqPreferences.storeKeys(username, publicKeyString(), mPrivateKeyString);
        QliqApplication.getApp().initQxLibCrypto(publicKeyString(), mPrivateKeyString, password);
    }

    public void deleteKeysForUser(String username) {
        mPrivateKey = null;
        mPublicKey = null;
        QliqPreferences.deleteKeys(username);
    }

    public boolean isOpen() {
        return mPrivateKey != null && mPublicKey != null;
    }

    /**
     * Rebuilds PEM text from the parsed key on every call and returns null until a key has been
     * loaded or saved.
     */
    public String publicKeyString() {
        if (mPublicKey == null) {
            Log.e(TAG, "Attempt to public key string but crypto is not initialized");
            return null;
        }

        return getKeyAsString(mPublicKey, true);
    }

    /**
     * Takes the Base64 of key.getEncoded(), drops its line breaks and rewraps it at 64 characters
     * between BEGIN and END lines labelled PUBLIC or RSA PRIVATE. A 392-character body gives six
     * full lines and one of 8; a null key gives an empty body, so only the two marker lines
     * appear.
     */
    public static String getKeyAsString(Key key, boolean isPublicKey) {
        String keyType = isPublicKey ? "PUBLIC" : "RSA PRIVATE";
        String processedKey = Crypto.getRawKeyAsString(key).replace("\n", "");
        StringBuilder sb = new StringBuilder();
        sb.append("-----BEGIN ").append(keyType).append(" KEY-----").append("\n");
        int off = 0;
        final int lineLen = 64;
        while (off < processedKey.length()) {
            sb.append(processedKey.substring(off, Math.min(off + lineLen, processedKey.length()))).append("\n");
            off += lineLen;
        }
        sb.append("-----END ").append(keyType).append(" KEY-----").append("\n");
        return sb.toString();
    }

    public String privateKeyString() {
        return mPrivateKeyString;
    }

    public String getPrivateKeyPassword(){
        return mPrivateKeyPassword;
    }

    /**
     * Any failure, including a malformed key string, returns null instead of throwing.
     */
    public static String encryptToBase64(String input, String publicKeyString) {
        try {
            PublicKey key = getBase64PublicKeyFromString(publicKeyString);
            return encodeBASE64(encrypt(input.getBytes("UTF8"), key));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs an open instance; the message must be Base64 of blocks made by encrypt, and the
     * plaintext is decoded as UTF-8.
     */
    public String decryptFromBase64(String message) throws Exception {
        return decrypt(message, mPrivateKey);
    }

    /**
     * Parses the private key from text and password on every call, so the instance state is not
     * used.
     */
    public static String decryptWithKeyFromBase64(String message, String privateKey, String pass) throws Exception {
        return decrypt(message, getPrivateKeyFromString(privateKey, pass));
    }

    private static final String RSA_KEY_HEADER_PREFIX = "-----BEGIN RSA ";

    /**
     * A bad key spec is logged and rethrown, so the caller still sees the exception.
     */
    public static PublicKey generatePublicKey(byte[] encodedPublicKeyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec encodedkeySpec =
                new X509EncodedKeySpec(encodedPublicKeyBytes);
        PublicKey publicKey;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            publicKey = keyFactory.generatePublic(encodedkeySpec);
        } catch (InvalidKeySpecException invalidKeySpecException) {
            Log.e(TAG, "Invalid Key Spec Exception. Could not create Public Key: " + invalidKeySpecException.toString());
            throw invalidKeySpecException;
        }
        return publicKey;
    }

    public static PrivateKey generatePrivateKey(byte[] pkcs8Bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pkcs8Bytes);
        PrivateKey privateKey;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        } catch (InvalidKeySpecException invalidKeySpecException) {
            Log.e(TAG, "Invalid Key Spec Exception. Could not create Private Key: " + invalidKeySpecException.toString());
            throw invalidKeySpecException;
        }
        return privateKey;
    }

    /**
     * The PUBLIC KEY markers and newlines are removed before decoding, so both bare Base64 and
     * getKeyAsString output parse.
     */
    public static PublicKey getBase64PublicKeyFromString(String key) throws Exception {
        key = key.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replace("\n", "");
        byte[] publicKeyBytes = Base64.decode(key, Base64.DEFAULT);
        return generatePublicKey(publicKeyBytes);
    }

    /**
     * Text with the RSA prefix goes through PEMReader, which asks the password finder for the
     * passphrase and yields a key pair whose private half is returned; the reader is closed in
     * every case. Any other text is decoded as Base64 PKCS#8, and the password is ignored.
     */
    public static PrivateKey getPrivateKeyFromString(String key, String passwordString) throws Exception {
        if (key.startsWith(RSA_KEY_HEADER_PREFIX)) {
            DefaultPasswordFinder passwordFinder = new DefaultPasswordFinder(passwordString.toCharArray());
            PEMReader reader = new PEMReader(new StringReader(key), passwordFinder);
            try {
                KeyPair keyPair = (KeyPair) reader.readObject();
                return keyPair.getPrivate();
            } catch (IOException ex) {
                Log.e(TAG, "The private key could not be decrypted");
                throw ex;
            } finally {
                reader.close();
            }
        }

        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        return generatePrivateKey(keyBytes);
    }

    /**
     * The PEM is encrypted with AES-256-CBC under the password, with SecureRandom supplying random
     * values, so two calls with the same key and password give different text.
     */
    public static String privateKeyToString(PrivateKey key, String password) throws Exception {
        StringWriter stringWriter = new StringWriter();
        PEMWriter writer = new PEMWriter(stringWriter);
        writer.writeObject(key, "AES-256-CBC", password.toCharArray(), new SecureRandom());
        writer.flush();

        return stringWriter.toString();
    }

    /**
     * Cuts data into chunks of cipher.getBlockSize() bytes and runs doFinal on each, so every
     * chunk becomes a separate PKCS#1 block and the output is their concatenation. Empty input
     * skips the loop and returns an empty array.
     */
    public static byte[] encrypt(byte[] data, PublicKey publicKey) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[cipher.getBlockSize()];
            // The counter advances by the bytes actually read, so a short last chunk is encrypted
            // at its real length.
            for (int i = 0; i < data.length; ) {
                int r = bais.read(buffer);
                byte[] e = cipher.doFinal(buffer, 0, r);
                baos.write(e);
                i += r;
            }
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Encryption error: ", e);
            throw e;
        }
    }

    /**
     * Mirrors encrypt by decrypting each block-sized slice on its own and joining the pieces, so
     * the input must be the concatenated blocks that encrypt produces.
     */
    public static byte[] decrypt(byte[] encrypted, PrivateKey privateKey) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayInputStream bais = new ByteArrayInputStream(encrypted);
            byte[] buffer = new byte[cipher.getBlockSize()];
            for (int i = 0; i < encrypted.length; ) {
                int r = bais.read(buffer);
                byte[] d = cipher.doFinal(buffer, 0, r);
                baos.write(d);
                i += r;
            }
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Decryption error: ", e);
            throw e;
        }
    }

    public static String decrypt(String base64encrypted, PrivateKey privateKey) throws Exception {
        try {
            byte[] decrypted = decrypt(decodeBASE64(base64encrypted), privateKey);
            return new String(decrypted, "UTF8");

        } catch (Exception e) {
            Log.e(TAG, "Decryption error: ", e);
            throw e;
        }
    }

    /**
     * Flag 0 is Base64.DEFAULT, whose output contains line breaks, which getKeyAsString strips. A
     * null key gives an empty string.
     */
    public static String getRawKeyAsString(Key key) {
        String publicKeyPEM = "";
        if (key != null) {
            byte[] publicKeyBytes = key.getEncoded();
            publicKeyPEM = new String(Base64.encode(publicKeyBytes, 0));
        }
        return publicKeyPEM;
    }

    private static String encodeBASE64(byte[] data) {
        return new String(Base64.encode(data, 0));
    }

    private static byte[] decodeBASE64(String base64) {
        return Base64.decode(base64, 0);
    }

    public static final String DEFAULT_GROUP_KEY_PASSWORD = "groupchat";

    /**
     * getPassword returns a fresh copy each time, so a caller that wipes the returned array leaves
     * the stored one intact.
     */
    private static class DefaultPasswordFinder implements PasswordFinder {
        private final char[] password;

        private DefaultPasswordFinder(char[] password) {
            this.password = password;
        }

        @Override
        public char[] getPassword() {
            final char[] result = new char[password.length];
            System.arraycopy(this.password, 0, result, 0, password.length);
            return result;
        }
    }

    /**
     * Goes on only when both stored strings are non-empty. A parse failure or a modulus shorter
     * than NUM_BITS clears both keys and returns false, so isOpen stays false. On success,
     * initQxLibCrypto receives the re-encoded public key, the stored private text and the
     * password.
     */
    boolean readKeysFromKeychain(String username, String pass) {
        String privateKey = QliqPreferences.getPrivateKey(username);
        String publicKey = QliqPreferences.getPublicKey(username);
        if (privateKey.length() > 0 && publicKey.length() > 0) {
            try {
                mPrivateKey = getPrivateKeyFromString(privateKey, pass);
                mPublicKey = getBase64PublicKeyFromString(publicKey);
                int keySize = ((RSAPrivateKey) mPrivateKey).getModulus().bitLength();
                if(keySize < NUM_BITS) {
                    Log.e(TAG, "Refusing old keys because of insufficient size: " + keySize);
                    mPrivateKey = null;
                    mPublicKey = null;
                    return false;
                }
                mPrivateKeyString = privateKey;
                QliqApplication.getApp().initQxLibCrypto(publicKeyString(), mPrivateKeyString, pass);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "username: " + username + "; Refusing old keys because of Exception: " + e.toString());
                mPrivateKey = null;
                mPublicKey = null;
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isValidPublicKey(String publicKeyString) {
        try {
            PublicKey k = getBase64PublicKeyFromString(publicKeyString);
            return k != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Any exception maps to false; for PEM text this also requires the right password.
     */
    public static boolean isValidPrivateKey(String privateKeyString, String password) {
        try {
            PrivateKey k = getPrivateKeyFromString(privateKeyString, password);
            return k != null;
        } catch (Exception ex) {
            return false;
        }
    }

    // attachment support ---
    private Pair<byte[],byte[]> aesGenerateKeyAndIv(int keyLength) {
        // The 16-byte IV matches the AES block size; the key length comes from the caller, 32
        // bytes for AES-256.
        SecureRandom          random = new SecureRandom();
        int                   ivSize = 16;
        byte[]                key = new byte[keyLength];
        byte[]                iv = new byte[ivSize];
        random.nextBytes(key);
        random.nextBytes(iv);
        return(Pair.create(key, iv));
    }

    /**
     * Returns a pair: first the Base64 key and IV joined by '|', the format that aesDecrypt
     * splits, and second the MD5 hex of the ciphertext written. Any error is printed and gives
     * null.
     */
    public Pair<String, String> aesEncrypt(final InputStream inputStream, final OutputStream outputStream) {
        Pair<byte[], byte[]> keyAndIv  = aesGenerateKeyAndIv(32);
        if(keyAndIv!=null) {
            try {
               String md5 = aesEncryptDecryptFile(inputStream, outputStream, keyAndIv.first, keyAndIv.second, 32, true);
               if (md5!=null) {
                    return (Pair.create(
                                Base64.encodeToString(keyAndIv.first, Base64.DEFAULT) + "|" +
                                Base64.encodeToString(keyAndIv.second, Base64.DEFAULT),
                                md5));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The '|' is escaped because split takes a regex; a string without it makes parts[1] throw,
     * which is caught and returns null. Here the MD5 covers the decrypted output.
     */
    public static String aesDecrypt(final InputStream inputStream, final OutputStream outputStream, final String keyAndIv) {
        try {
            String[] parts = keyAndIv.split("\\|");
            return aesEncryptDecryptFile(inputStream, outputStream, Base64.decode(parts[0], Base64.DEFAULT), Base64.decode(parts[1], Base64.DEFAULT), 32, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Feeds 4096-byte reads through the cipher and adds each written chunk to the MD5, so the hash
     * always describes what was written: ciphertext when encrypting, plaintext when decrypting.
     */
    private static String aesEncryptDecryptFile(InputStream inputStream, OutputStream outputStream, byte[] key, byte[] iv, int keyLength, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding","BC");
        cipher.init(encrypt?Cipher.ENCRYPT_MODE:Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        MessageDigest md = MessageDigest.getInstance("MD5");

        byte[] inputData = new byte[4096];
        // Sized for the largest output one 4096-byte update can produce, and reused by doFinal,
        // which emits at most one block.
        byte[] outputData = new byte[cipher.getOutputSize(inputData.length)];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(inputData)) != -1) {
            int updateSize = cipher.update(inputData, 0, bytesRead, outputData);
            outputStream.write(outputData, 0, updateSize);
            md.update(outputData, 0, updateSize);
        }
        int updateSize = cipher.doFinal(outputData, 0);
        outputStream.write(outputData, 0, updateSize);
        md.update(outputData,0,updateSize);
        // Both streams are closed here after the final block, so callers must not reuse them.
        outputStream.close();
        inputStream.close();
        return MD5.toHex(md);
    }

}
