/*
 * Builds three display strings from an X.509 certificate by parsing the subject and issuer
 * distinguished names into attribute maps. The subject map is parsed once and shared by the
 * subject-name and serial-number choices, while the issuer map is parsed on its own. Each of the
 * three values may be null when its attributes are absent.
 */
package app.sales;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/** Reports an X.509 certificate's subject, serial number and issuer.
 */
@SuppressWarnings("unused") public class CertificateInfo {
  public String getSubjectName() { return subjectName; }

  public String getSerialNumber() { return serialNumber; }

  /** Returns the issuer's `Common Name` attribute. */
  public String getIssuerName() { return issuerName; }

  private final String subjectName;
  private final String serialNumber;
  private final String issuerName;

  public CertificateInfo(X509Certificate cert) {
    Map<String, String> map = parseDn(cert.getSubjectX500Principal());
    subjectName = pickSubjectName(map);
    serialNumber = pickSerialNumber(map);
    issuerName = pickIssuerName(cert);
  } // constructor


  /**
   * Makes one pass over the principal's text with a mode machine. A name runs up to '='. A value
   * that opens with '"' runs to the next '"', and the rest up to ',' is skipped; an unquoted value
   * runs up to ','. Each pair is stored when the next name's first character arrives, or after the
   * loop for the last pair. Values are trimmed, and a repeated name keeps its last value. For
   * CN=Test, O="North, Dept" the quoted comma stays inside O.
   */
  private Map<String, String> parseDn(Principal principal) {
    StringBuilder sb = new StringBuilder();
    Map<String, String> results = new HashMap<>();
    String dn = principal.toString();
    int length = dn.length();
    String name = null;
    final int ATTRIBUTE = 0;
    final int QUOTED = 1;
    final int COMPLETE = 2;
    final int AFTER_QUOTE = 3;
    final int UNQUOTED = 4;
    int mode = ATTRIBUTE;

    for (int i = 0; i < length; ++i) {
      char ch = dn.charAt(i);
      switch (mode) {
      case ATTRIBUTE:
        if (name != null) {
          results.put(name, sb.toString().trim());
          sb.setLength(0);
          name = null;
        }

        if (ch == '=') {
          name = sb.toString().trim();
          sb.setLength(0);
          mode = QUOTED;
        } else {
          sb.append(ch);
        }
        break;

      case QUOTED:
        if (ch == '"') {
          mode = COMPLETE;
        } else {
          sb.append(ch);
          mode = UNQUOTED;
        }
        break;

     case COMPLETE:
        if (ch == '"') {
          mode = AFTER_QUOTE;
        } else {
          sb.append(ch);
        }
        break;

      case AFTER_QUOTE:
        if (ch == ',') mode = ATTRIBUTE;
        break;

      case UNQUOTED:
        if (ch == ',') {
          mode = ATTRIBUTE;
        } else {
          sb.append(ch);
        }
        break;

      default:
        throw new AssertionError();
      } // switch
    } // for
    if (name != null) {
      results.put(name, sb.toString().trim());
    }
    return results;
  } // parseDn


  /**
   * Prefers O, then "SURNAME, GIVENNAME" when both are present, then CN; SURNAME=A with
   * GIVENNAME=B gives "A, B". The result is null if none of these exist.
   */
  private String pickSubjectName(Map<String, String> map) {
    String name = map.get("O");
    if (name == null) {
      String sn = map.get("SURNAME");
      String gn = map.get("GIVENNAME");
      if (sn != null && gn != null) {
        name = sn + ", " + gn;
      } else {
        name = map.get("CN");
      }
    }
    return name;
  } // pickSubjectName


  /**
   * Keeps only the text after the first '-', so "XY-12345" gives "12345". With no '-', indexOf
   * returns -1 and the whole value is kept.
   */
  private String pickSerialNumber(Map<String, String> map) {
    String sns = map.get("OID.2.5.4.97");
    if (sns == null) sns = map.get("SERIALNUMBER");
    return (sns == null) ? null : sns.substring(sns.indexOf('-') + 1);
  } // pickSerialNumber


  private String pickIssuerName(X509Certificate cert) {
    Map<String, String> map = parseDn(cert.getIssuerX500Principal());
    return map.get("CN");
  } // pickIssuerName

} // class CertificateInfo
