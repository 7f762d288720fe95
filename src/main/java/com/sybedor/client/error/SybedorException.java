/*
 * Exception carrying a numeric client error code, either given directly or derived from an
 * HTTP-style status plus the error text the server sent. A static block builds one text-to-code
 * map per status and registers each map in a SparseArray keyed by that status. The constructor
 * taking both status and text resolves its code through those maps, and getErrorCode returns
 * whichever code was stored.
 */
package com.sybedor.client.error;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class SybedorException extends ApiException {
  /**
   * Keyed by status (202, 400, 401, 403, 404, 406, 413, 500, 507); each value maps server error
   * text to a client code and is read by lookupErrorCode.
   */
  private static final SparseArray codeTables = new SparseArray();
  private static final Map accountErrors;
  private static final Map requestErrors;
  private static final Map authErrors;
  private static final Map fileErrors;
  private static final Map notFoundErrors;
  private static final Map fileLimitErrors;
  private static final Map sizeErrors;
  private static final Map serverErrors;
  private static final Map spaceErrors;
  /**
   * Consulted only when the status has no table; nothing in this class adds entries, so such
   * lookups find nothing and end at 28.
   */
  private static Map genericErrors = new HashMap();
  private final int errorCode;

  static {
    accountErrors = new HashMap();
    requestErrors = new HashMap();
    authErrors = new HashMap();
    fileErrors = new HashMap();
    notFoundErrors = new HashMap();
    fileLimitErrors = new HashMap();
    sizeErrors = new HashMap();
    serverErrors = new HashMap();
    spaceErrors = new HashMap();

    // Keys must match the server's text exactly, including case and spaces, because lookups are
    // plain HashMap.get calls on the raw string.
    accountErrors.put("account server error", Integer.valueOf(1));
    accountErrors.put("cannot create app folder", Integer.valueOf(2));
    accountErrors.put("login fail", Integer.valueOf(3));
    accountErrors.put("wrong verification code", Integer.valueOf(5));
    accountErrors.put("commit fail", Integer.valueOf(6));
    accountErrors.put("bad openid", Integer.valueOf(7));
    accountErrors.put("sameEmailRegisteredBefore", Integer.valueOf(38));

    requestErrors.put("bad parameters", Integer.valueOf(8));
    requestErrors.put("bad request", Integer.valueOf(9));
    requestErrors.put("no such api implemented", Integer.valueOf(10));
    requestErrors.put("invalidCode", Integer.valueOf(34));
    requestErrors.put("invalidMobile", Integer.valueOf(35));
    requestErrors.put("tooManyRequests", Integer.valueOf(36));
    requestErrors.put("mobileExists", Integer.valueOf(37));
    requestErrors.put("tooOften", Integer.valueOf(39));

    authErrors.put("bad signature", Integer.valueOf(11));
    authErrors.put("request expired", Integer.valueOf(12));
    authErrors.put("bad consumer key", Integer.valueOf(13));
    authErrors.put("not supported auth mode", Integer.valueOf(14));
    authErrors.put("authorization expired", Integer.valueOf(15));
    authErrors.put("api daily limit", Integer.valueOf(16));
    authErrors.put("no right to call this api", Integer.valueOf(17));
    authErrors.put("reused nonce", Integer.valueOf(18));
    authErrors.put("bad verifier", Integer.valueOf(19));
    authErrors.put("authorization failed", Integer.valueOf(20));

    fileErrors.put("file exist", Integer.valueOf(21));
    fileErrors.put("forbidden", Integer.valueOf(22));

    notFoundErrors.put("file not exist", Integer.valueOf(23));

    fileLimitErrors.put("too many files", Integer.valueOf(24));

    sizeErrors.put("file too large", Integer.valueOf(25));

    serverErrors.put("server error", Integer.valueOf(26));

    spaceErrors.put("over space", Integer.valueOf(40));

    codeTables.put(202, accountErrors);
    codeTables.put(400, requestErrors);
    codeTables.put(401, authErrors);
    codeTables.put(403, fileErrors);
    codeTables.put(404, notFoundErrors);
    codeTables.put(406, fileLimitErrors);
    codeTables.put(413, sizeErrors);
    codeTables.put(500, serverErrors);
    codeTables.put(507, spaceErrors);
  }

  /**
   * This constructor and the one taking a cause store the code as given, with no table lookup.
   */
  public SybedorException(int code, String message) {
    super(message);
    errorCode = code;
  }

  /**
   * Stores a translated client code rather than the status itself; for example (401, "reused
   * nonce") stores 18.
   */
  public SybedorException(int code, String errorSent, String message) {
    super(message);
    errorCode = lookupErrorCode(code, errorSent);
  }

  public SybedorException(int code, String message, Throwable cause) {
    super(message, cause);
    errorCode = code;
  }

  /**
   * Picks the table for the status, then the code for the text; an unknown status, unknown text or
   * null text yields 28. Example: 403 with "forbidden" gives 22, while 403 with "server error"
   * gives 28 because that text is mapped only under 500.
   */
  private static int lookupErrorCode(int code, String errorSent) {
    Map table = (Map)codeTables.get(code);
    Integer errCode;
    if (table == null)
      errCode = (Integer)genericErrors.get(errorSent);
    else {
      errCode = (Integer)table.get(errorSent);
    }
    return ((errCode == null) ? 28 : errCode.intValue());
  }

  public int getErrorCode() {
    return errorCode;
  }
}
