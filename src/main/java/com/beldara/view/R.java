package com.beldara.view;

public final class R {

    public static final class styleable {
        /**
         * Attributes that can be used with a ActionBar.
         */
        public static final int[] ActionBar = {
                2130772030, 2130772060, 2130772071, 2130772072, 2130772073, 2130772074,
                2130772075, 2130772076, 2130772077, 2130772078, 2130772079, 2130772080, 2130772081, 2130772082,
                2130772083, 2130772084, 2130772085, 2130772086, 2130772087, 2130772088, 2130772089, 2130772090,
                2130772091, 2130772092, 2130772093, 2130772094, 2130772233
        };
    }

    public static final class string {

        public static final int actionbar_activity_not_found;
        public static final int app_name;
        public static final int title_activity_contact_list;
        public static final int searchTxt;
        public static final int menu_settings;
        public static final int hello_world;

        static {
            menu_settings = 2131362173;
            app_name = 2131362128;
            hello_world = 2131362161;
            actionbar_activity_not_found = 2131362125;
            title_activity_contact_list = 2131362248;
            searchTxt = 2131362228;
        }
    }

    public static final class menu {
        /**
         * Menu resource for the contact list activity.
         *
         */
        public static final int contact_list;

        static {
            contact_list = 2131951622;
        }
    }

    public static final class layout {

        /**
         * Layout resource for item in the contacts list.
         *
         */
        public static final int contact_list_item;

        static {
            contact_list_item = 2130968710;
        }
    }

    public static final class id {
        /**
         * menu setting id
         *
         */
        public static final int menu_settings = 2131755480;
        public static final int userImg = 2131755409;
        public static final int infoRowContainer;
        public static final int nameView;
        public static final int sectionTextView;

        static {
            infoRowContainer = 2131755408;
            nameView = 2131755410;
            sectionTextView = 2131755407;
        }
    }

    public static final class drawable {
        /**
         * Back arrow indicator for the ActionBar.
         *
         */
        public static final int actionbar_back_indicator;
        /**
         * Background for the ActionBar.
         *
         */
        public static final int actionbar_background;
        /**
         * ActionBar button.
         *
         */
        public static final int actionbar_btn;
        /**
         * Drawable for the ActionBar button when it's not pressed.
         *
         */
        public static final int actionbar_btn_normal;
        /**
         * Drawable for the ActionBar button when it's pressed.
         *
         */
        public static final int actionbar_btn_pressed;
        public static final int ic_launcher;

        public static final int ic_action_search;
        public static final int search;
        public static final int user;
        public static final int info_48;
        public static final int ic_title_export_default;
        public static final int gear_48;

        static {
            actionbar_back_indicator = 2130837581;
            actionbar_background = 2130837582;
            actionbar_btn = 2130837583;
            actionbar_btn_normal = 2130837584;
            actionbar_btn_pressed = 2130837585;
            gear_48 = 2130837880;
            ic_action_search = 2130837888;
            ic_launcher = 2130837891;
            ic_title_export_default = 2130837894;
            info_48 = 2130837896;
            search = 2130837917;
            user = 2130837918;
        }
    }

    public static final class dimen {
        /**
         * Height of the ActionBar.
         *
         */
        public static final int actionbar_height;
        /**
         * Size of the ActionBar button.
         *
         */
        public static final int actionbar_item_height;
        public static final int actionbar_item_width;

        static {

            actionbar_height = 2131427436;
            actionbar_item_height = 2131427437;
            actionbar_item_width = 2131427438;
        }
    }

    public static final class color {
        public static final int actionbar_background_end;
        /**
         * Color for the ActionBar button when it's pressed.
         *
         */
        public static final int actionbar_background_item_pressed_end;
        public static final int actionbar_background_item_pressed_start;
        public static final int actionbar_background_start;
        public static final int actionbar_separator;
        /**
         * Color of the ActionBar title.
         *
         */
        public static final int actionbar_title;

        static {

            actionbar_background_end = 2131886086;
            actionbar_background_item_pressed_end = 2131886087;
            actionbar_background_item_pressed_start = 2131886088;
            actionbar_background_start = 2131886089;
            actionbar_separator = 2131886090;
            actionbar_title = 2131886091;
        }
    }
}
