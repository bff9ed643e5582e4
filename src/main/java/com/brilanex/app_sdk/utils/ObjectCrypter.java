package com.brilanex.app_sdk.utils;

import com.brilanex.app_sdk.loggers.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Using this class you can encrypt-decrypt objects to byte array / restore them from byte array
 *
 */
public class ObjectCrypter {

    private String TAG = this.getClass().getName();

    private IvParameterSpec ivSpec;
    private SecretKeySpec key;
    private Cipher deCipher;
    private Cipher enCipher;

    /**
     * @param keyString - A string from which the key and the IV will be generated.
     */
    public ObjectCrypter(String keyString) {
        // The key comes from getBytes in the default charset. The IV is the first 8 chars repeated
        // as needed, e.g. "abc" gives a,b,c,a,b,c,a,b.
        this(keyString.getBytes(), getBytesArr(keyString, 8));
    }

    /**
     * @param rawKey - the DES key material
     * @param iv     - the initialization vector. used for the cryptographic operation
     */
    public ObjectCrypter(byte[] rawKey, byte[] iv) {
        // The IV must be 8 bytes, the DES block size, or init fails.
        ivSpec = new IvParameterSpec(iv);
        try {
            // DESKeySpec uses only the first 8 bytes, and fewer than 8 throw.
            DESKeySpec keySpec = new DESKeySpec(rawKey);
            key = new SecretKeySpec(keySpec.getKey(), "DES");
            deCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            enCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            enCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            deCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } catch (Exception e) {
            // On failure the ciphers would stay null, so the constructor throws instead of
            // returning an object that can't encrypt or decrypt.
            Log.warnWithException(TAG, "failed to create " + this.getClass(), e);
            throw new IllegalArgumentException("failed to create " + this.getClass(), e);
        }
    }

    /**
     * @param bytes a byte array (locally generated)
     * @return a new object instance (deserialized from a byte array)
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private Object convertFromByteArray(byte[] bytes)
            throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object object = ois.readObject();
        ois.close();
        return object;
    }

    /**
     * @param object a serializable object to be converted to byte array
     * @return byte array representing a serialized object
     * @throws IOException if object is not serializable
     */
    private byte[] convertToByteArray(Object object) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(object);
        oos.close();

        return bos.toByteArray();
    }

    /**
     * Builds a byte array having the specified length from the source string,
     * repeating the string's characters as needed.
     *
     * @param source a string used to create the byte array
     * @param length the length of the returned array
     * @return byte array
     */
    private static byte[] getBytesArr(String source, int length) {
        // The (byte) cast keeps only the low 8 bits of each char, so non-ASCII characters lose
        // information.
        byte[] output = new byte[length];
        char[] chars = source.toCharArray();
        int diff = chars.length;
        for (int i = 0; i < length; i++)
            output[i] = (byte) chars[i % diff];
        return output;
    }

    /**
     * @param cipherText - a cipher text
     * @return decrypted object
     * @throws IOException
     * @throws ClassNotFoundException
     * @throws BadPaddingException
     */
    @SuppressWarnings("unused")
    public Object decrypt(byte[] cipherText) throws IOException, ClassNotFoundException, BadPaddingException, IllegalBlockSizeException {
        // A wrong key or altered data usually ends in BadPaddingException. The decrypted class
        // must be loadable, or ClassNotFoundException is thrown.
        byte[] byteOut = deCipher.doFinal(cipherText);
        return convertFromByteArray(byteOut);
    }

    /**
     * @param obj - object to encrypt
     * @return a byte array holding the encrypted serialized object
     * @throws IOException
     * @throws BadPaddingException
     */
    @SuppressWarnings("unused")
    public byte[] encrypt(Object obj) throws IOException, BadPaddingException, IllegalBlockSizeException {
        // The object must be Serializable. Padding always adds 1 to 8 bytes, e.g. 100 serialized
        // bytes become 104.
        return enCipher.doFinal(convertToByteArray(obj));
    }

}
