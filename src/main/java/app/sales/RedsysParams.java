package app.sales;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The merchant parameters of the Redsys virtual point of sale (a Base64 JSON object) and their
 * HMAC_SHA256_V1 signature: the merchant key, 3DES-encrypted with the order number, keys an
 * HMAC-SHA256 of the Base64 parameters.
 */
public class RedsysParams {

  static final String VERSION = "HMAC_SHA256_V1";
  private static final Pattern PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  private final Map<String, String> params = new LinkedHashMap<>();

  /** Reads the parameters of a notification (Base64, URL-safe or not). */
  public void parseParams(String base64) {
    String json = new String(Base64.getDecoder().decode(base64.replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
    params.clear();
    Matcher m = PAIR.matcher(json);
    while (m.find()) params.put(m.group(1), m.group(2).replace("\\/", "/").replace("\\\"", "\""));
  }

  public void put(String name, String value) {
    params.put(name, value);
  }

  /** The parameters as the gateway takes them: JSON in Base64. */
  public String encodeParams() {
    StringBuilder json = new StringBuilder("{");
    for (Map.Entry<String, String> e : params.entrySet()) {
      if (json.length() > 1) json.append(',');
      json.append('"').append(e.getKey()).append("\":\"").append(e.getValue().replace("\"", "\\\"")).append('"');
    }
    return Base64.getEncoder().encodeToString(json.append('}').toString().getBytes(StandardCharsets.UTF_8));
  }

  /** The signature that a notification of the parsed parameters must carry (URL-safe Base64). */
  public String signNotification(String merchantKey, String base64Params) throws UnsupportedEncodingException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    String order = params.containsKey("Ds_Order") ? params.get("Ds_Order") : params.get("DS_ORDER");
    return Base64.getUrlEncoder().encodeToString(sign(merchantKey, order, base64Params));
  }

  /** The signature of a payment request with these parameters (plain Base64). */
  public String signRequest(String merchantKey, String base64Params) throws UnsupportedEncodingException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    return Base64.getEncoder().encodeToString(sign(merchantKey, params.get("DS_MERCHANT_ORDER"), base64Params));
  }

  private static byte[] sign(String merchantKey, String order, String data) throws UnsupportedEncodingException,
      InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(merchantKey), "DESede"),
        new IvParameterSpec(new byte[8]));
    byte[] text = order.getBytes("UTF-8");
    byte[] padded = new byte[(text.length + 7) / 8 * 8];
    System.arraycopy(text, 0, padded, 0, text.length);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(des.doFinal(padded), "HmacSHA256"));
    return mac.doFinal(data.getBytes("UTF-8"));
  }
}
