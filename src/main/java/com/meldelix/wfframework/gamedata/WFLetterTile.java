package com.meldelix.wfframework.gamedata;

//  The WFLetterTile object.
//
//  This object defines the tiles used for Word with Friends games at any given time.
public enum WFLetterTile {

	// Tile letters and point values
    A("A", 1),
    B("B", 4),
    C("C", 4),
    D("D", 2),
    E("E", 1),
    F("F", 4),
    G("G", 3),
    H("H", 3),
    I("I", 1),
    J("J", 10),
    K("K", 5),
    L("L", 2),
    M("M", 4),
    N("N", 2),
    O("O", 1),
    P("P", 4),
    Q("Q", 10),
    R("R", 1),
    S("S", 1),
    T("T", 1),
    U("U", 2),
    V("V", 5),
    W("W", 4),
    X("X", 8),
    Y("Y", 3),
    Z("Z", 10),
    QuestionMark("?", 0);

    // The character to be used to identify the tile
    private final String mCharacter;

    // The character value to be shown on the tile
    private final String mCharacterValue;

    // The point value for the tile
    private final int mPointValue;

    private WFLetterTile(String letter, int pointValue) {
        this.mCharacter = letter;
        // Question marks show "?" instead of a point value
        if (letter.equals("?")) {
            this.mCharacterValue = "?";
        }
        else {
            // Stored as text for display, e.g. J with 10 points gives "10".
            this.mCharacterValue = String.format("%d", pointValue);
        }
        this.mPointValue = pointValue;
    }

    public String getCharacter() {
        return this.mCharacter;
    }

    public String getCharacterValue() {
        return this.mCharacterValue;
    }

    public int getPointValue() {
        return this.mPointValue;
    }

    public char toChar() {
        // Every constant is built with a one-character string, so the first char is the whole tile
        // character, e.g. '?' for QuestionMark.
        return this.mCharacter.charAt(0);
    }

    //*************************************************************************************************
    /* getLetterTile
     * - c: A character value of the tile you wish to get
	 * Returns the WFLetterTile that matches the given character 
	 * Will return null if no such letterTile can be found
     */
    public static WFLetterTile getLetterTile(char c) {
    	return WFLetterTile.getLetterTile(new String(new char[] {c}));
    }

    //*************************************************************************************************
    /* getLetterTile
     * - string: A string value of the tile you wish to get
	 * Returns the WFLetterTile that matches the given character or the beginning of given string
	 * Will return QuestionMark for an empty string and null if no such letterTile can be found
     */
    public static WFLetterTile getLetterTile(String string) {
    	return WFLetterTile.getLetterTile(string, 0);
    }

    //*************************************************************************************************
    /* getLetterTile
     * - string: A string that will be searched for valid letters
	 * - position: The position in string to begin the search
	 * Returns the WFLetterTile that matches the character found at position in string
	 * Will return QuestionMark for an empty string and null if no such letterTile can be found
     */
    public static WFLetterTile getLetterTile(String string, int position) {
        // The empty check must come before substring, which would otherwise throw; position is
        // ignored in this case.
        if (string.length() == 0) {
            return WFLetterTile.QuestionMark;
        }
        else {
            // Only the single character at position is looked up, and it is upper-cased so "a" and
            // "A" both give A. A position outside the string throws
            // StringIndexOutOfBoundsException rather than returning null.
            String uLetter = string.substring(position, position+1).toUpperCase(java.util.Locale.ROOT);
            WFLetterTile letterTile = uLetter.equals(WFLetterTile.QuestionMark.getCharacter()) ? WFLetterTile.QuestionMark : null;

            try {
                // valueOf matches enum constant names, so a letter with no constant of that name
                // throws and leaves the value set above: QuestionMark for "?", otherwise null.
                letterTile = WFLetterTile.valueOf(uLetter);
            }
            catch (java.lang.IllegalArgumentException e) {}

            return letterTile;
        }
    }
};
