package com.pv.contsync.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings to uppercase hex and back with AES under a key derived from a fixed seed, so
 * only this class's own output can be decrypted.
 */
public class AesHexCipher {

   // seed for the key generator
   private final static String CLASS_NAME = "com.pv.contsync.util.b";

   /**
   *  Encrypt Function
   */
   public static String encrypt(String cleartext) throws Exception {
      // The key is rebuilt on every call; it is the same each time because the seed is constant.
      byte[] rawKey = getRawKey();
      byte[] result = cleartext.getBytes();
      
      SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
      
      // Plain "AES" leaves mode and padding to the provider default; decrypt must use the same
      // transformation string.
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      
      byte[] encrypted = cipher.doFinal(result);
      
      return toHex(encrypted);
   }

   /**
   *  Decrypt Function
   */
   public static String decrypt(String encrypted) throws Exception {
      byte[] rawKey = getRawKey();
      
      // Conver to Byte Array
      int len = encrypted.length();
      // Two hex characters make one byte; an odd trailing character is ignored.
      byte[] enc = new byte[len/2];
      for ( int i = 0; i < len/2; i++ ) {
         enc[i] = Integer.valueOf(encrypted.substring(i*2, i*2+2), 16).byteValue();
      }
    
      SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
      
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, skeySpec);
      
      byte[] result = cipher.doFinal(enc);
    
      // Decodes with the platform default charset, matching getBytes() in encrypt.
      return new String(result);
   }

   
   // Generates the raw key from a fixed seed. A seeded SHA1PRNG no longer repeats its sequence
   // (Conscrypt's mixes the seed into its own), so the key is taken from the seed's digest.
   private static byte[] getRawKey() throws Exception {
      String seed = CLASS_NAME;
      
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes());
      
      // The first 16 bytes of the SHA-256 digest give a 128-bit AES key.
      return Arrays.copyOf(digest, 16);
   }
   
   
   // converts the byte array to a hex string
   private final static String lookup = "0123456789ABCDEF";
   private static String toHex(byte[] buf) {
      if (buf == null)
         return "";      
      StringBuffer result = new StringBuffer(2*buf.length);
      for (int i = 0; i < buf.length; i++) {
         appendHex(result, buf[i]);
      }
      return result.toString();
   }
     
   private static void appendHex(StringBuffer sb, byte b) {
      // Masking keeps negative bytes in range, e.g. -1 (0xFF) gives "FF", not a negative index.
      sb.append(lookup.charAt((b >> 4) & 0x0f)).append(lookup.charAt(b & 0x0f));
   }  
}
