package com.belrilor.mdp.util;

/**
 * The Class KeyValueTokenizer.
 */
public class KeyValueTokenizer {

  // this is the list of tokens
  String[] tokens;

  // this is the number of significant elements in the token array
  int realTokenCount;

  // this is where we are now
  int tokenPos;

  /**
   * Construct a parser for a key/value list.
   *
   * @param input a comma-separated-list: key1=val1,key2=val2,key3=val3
   *
   */
  public KeyValueTokenizer(String input) {
    // Empty tokens from StringParser stand for commas inside a key or value.
    StringParser st = new StringParser(input, ",");
    tokens = st.tokens();
    parse();
  }

  /**
   * This routine rejoins consecutive "," tokens (so that keys or values that
   * contain commas are processed appropriately).
   *
   */
  private void parse() {
    // this is the token string we're acumulating
    String tokenString = "";

    boolean lastTokenProcessed = true;

    for (int i = 0; i < tokens.length; i++) {
      // An empty token turns back into a comma, and the next token is joined onto it.
      if (tokens[i].length() == 0) {
        tokenString += ",";  // if its a ",", accumulate and go on
        lastTokenProcessed = true;
      } else if (lastTokenProcessed) {
        tokenString += tokens[i]; // no leading "," - start a new string
        lastTokenProcessed = false;
      } else {
        // Tokens are written back into the same array; realTokenCount never passes i, so no unread
        // token is overwritten.
        tokens[realTokenCount++] = tokenString;  // new token implies prev token ended
        tokenString = tokens[i];   // start the next token
        lastTokenProcessed = false;
      }
    }
    if (tokenString.length() > 0) {
      tokens[realTokenCount++] = tokenString;
    }
  }

  /**
   * Get the value associated with a key.
   *
   * @param key the key
   *
   * @return Returns the value as a String
   */
  public String getValue(String key) {
    // Adding '=' stops key "a" from matching "ab=1"; the first match wins.
    key += "=";
    for (int i = 0; i < realTokenCount; i++) {
      if (tokens[i].startsWith(key)) {
        return tokens[i].substring(key.length());
      }
    }
    return null;
  }
}
