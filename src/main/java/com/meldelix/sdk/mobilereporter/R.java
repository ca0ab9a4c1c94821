package com.meldelix.sdk.mobilereporter;

/**
 * Resource id's constant class.
 */
public final class R {
    public static final class layout {
        public static final int reporter_dialog = 0x7f030059;
    }
    
    public static final class string {
        public static final int txt_dialog_title = 0x7f070000;
        public static final int txt_confirmation_message = 0x7f070001;
        public static final int txt_dialog_yes = 0x7f070002;
        public static final int txt_dialog_no = 0x7f070003;
        public static final int txt_dialog_remember = 0x7f070004;
    }
    
    public static final class id {
    	public static final int dialog_remember_preference = 0x7f0800d5;
    	public static final int dialog_yes = 0x7f0800d6;
    	public static final int dialog_no = 0x7f0800d7;
    }
}
