package com.gardanex.inputmethod.calla;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int button_height=0x7f060001;
        public static final int button_next_height=0x7f060002;
        public static final int key_height=0x7f060000;
    }
    public static final class drawable {
        public static final int backspace=0x7f020000;
        public static final int backspace_pop=0x7f020001;
        public static final int caps=0x7f020002;
        public static final int caps_pop=0x7f020003;
        public static final int check=0x7f020004;
        public static final int checkmark=0x7f020005;
        public static final int enter=0x7f020006;
        public static final int enter_pop=0x7f020007;
        public static final int gardanex=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int keyboard_key_feedback=0x7f02000a;
        public static final int keyboard_key_feedback_background=0x7f02000b;
        public static final int keyboard_key_feedback_more_background=0x7f02000c;
        public static final int keypad=0x7f02000d;
        public static final int keypad_pop=0x7f02000e;
        public static final int next=0x7f02000f;
        public static final int next_pop=0x7f020010;
        public static final int paper=0x7f020011;
        public static final int punctuation=0x7f020012;
        public static final int punctuation_pop=0x7f020013;
        public static final int setting=0x7f020014;
        public static final int setting_pop=0x7f020015;
        public static final int shift=0x7f020016;
        public static final int shift_pop=0x7f020017;
        public static final int space=0x7f020018;
        public static final int space_pop=0x7f020019;
        public static final int tab=0x7f02001a;
        public static final int tab_pop=0x7f02001b;
        public static final int writing=0x7f02001c;
        public static final int writing_pop=0x7f02001d;
    }
    public static final class id {
        public static final int BaseLayout=0x7f08000b;
        public static final int BaseTitle=0x7f08000a;
        public static final int Blank=0x7f080008;
        public static final int ButtonBackspace=0x7f08000f;
        public static final int ButtonCopy=0x7f080014;
        public static final int ButtonCut=0x7f080016;
        public static final int ButtonEnter=0x7f080010;
        public static final int ButtonPaste=0x7f080015;
        public static final int ButtonSelectAll=0x7f080017;
        public static final int ButtonSpace=0x7f08000d;
        public static final int ButtonTab=0x7f08000e;
        public static final int ButtonUndo=0x7f080019;
        public static final int CodeEdit=0x7f080026;
        public static final int CopyrightView=0x7f080005;
        public static final int ExtendLayout=0x7f080012;
        public static final int ExtendTitle=0x7f080011;
        public static final int GardanexImage=0x7f080001;
        public static final int Id1Row=0x7f08001c;
        public static final int Id1Text=0x7f08001e;
        public static final int Id1View=0x7f08001d;
        public static final int Id2Row=0x7f08001f;
        public static final int Id2Text=0x7f080021;
        public static final int Id2View=0x7f080020;
        public static final int Id3Row=0x7f080022;
        public static final int Id3Text=0x7f080024;
        public static final int Id3View=0x7f080023;
        public static final int LicenseView=0x7f080004;
        public static final int MainLayout=0x7f080000;
        public static final int NameView=0x7f080002;
        public static final int PhoneView=0x7f080006;
        public static final int PromptView=0x7f080025;
        public static final int RegisterButton=0x7f080027;
        public static final int TableRow01=0x7f08000c;
        public static final int TableRow02=0x7f08001a;
        public static final int TableRow03=0x7f080013;
        public static final int TableRow04=0x7f08001b;
        public static final int TableRow05=0x7f080018;
        public static final int VersionView=0x7f080003;
        public static final int WebView=0x7f080007;
        public static final int checkmark=0x7f080009;
        public static final int mode_chinese=0x7f080029;
        public static final int mode_japanese=0x7f08002a;
        public static final int mode_korean=0x7f08002b;
        public static final int strokeImage=0x7f080028;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int checkable_preference=0x7f030001;
        public static final int gesture_shower=0x7f030002;
        public static final int register=0x7f030003;
        public static final int stroke_color_or_width=0x7f030004;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
    }
    public static final class string {
        public static final int create_resource_failed=0x7f070002;
        public static final int ime_name=0x7f070000;
        public static final int load_settings_failed=0x7f070001;
    }
    public static final class xml {
        public static final int chs_main_123=0x7f040000;
        public static final int chs_main_abc=0x7f040001;
        public static final int chs_main_ext=0x7f040002;
        public static final int chs_sub_u203b=0x7f040003;
        public static final int chs_sub_uffe5=0x7f040004;
        public static final int cht_main_123=0x7f040005;
        public static final int cht_main_abc=0x7f040006;
        public static final int cht_main_ext=0x7f040007;
        public static final int cht_sub_u203b=0x7f040008;
        public static final int cht_sub_uffe5=0x7f040009;
        public static final int face_keyboard=0x7f04000a;
        public static final int jpn_main_123=0x7f04000b;
        public static final int jpn_main_abc=0x7f04000c;
        public static final int jpn_main_ext=0x7f04000d;
        public static final int jpn_sub_u203b=0x7f04000e;
        public static final int jpn_sub_uffe5=0x7f04000f;
        public static final int kb_empty=0x7f040010;
        public static final int kb_fullscreen_land=0x7f040011;
        public static final int kb_fullscreen_port=0x7f040012;
        public static final int kb_grip_land=0x7f040013;
        public static final int kb_grip_land_qvga=0x7f040014;
        public static final int kb_grip_port=0x7f040015;
        public static final int kb_next=0x7f040016;
        public static final int kor_main_123=0x7f040017;
        public static final int kor_main_abc=0x7f040018;
        public static final int kor_main_ext=0x7f040019;
        public static final int kor_sub_u203b=0x7f04001a;
        public static final int method=0x7f04001b;
        public static final int recognition_range=0x7f04001c;
        public static final int settings=0x7f04001d;
        public static final int single_list=0x7f04001e;
        public static final int stroke=0x7f04001f;
    }
}
