package com.vellebex.reader;

public final class R {
    private R() { }

    public static final class anim {
        public static int dialog_enter = 2130771992;
        public static int dialog_exit = 2130771993;
        private anim() { }
    }

    public static final class drawable {
        public static int vellebex_logo = 2131165292;
        public static int vellebex_splash_empty = 2131165293;
        private drawable() { }
    }

    public static final class id {
        public static int issueContext = 2131230823;
        public static int issueDecrease = 2131230824;
        public static int issueIncrease = 2131230825;
        public static int issueOrderNumber = 2131230826;
        public static int issuePlate = 2131230827;
        public static int issueQuantityField = 2131230828;
        private id() { }
    }

    public static final class layout {
        public static int terminal_issue_quantity = 2131427369;
        public static int terminal_order_header = 2131427370;
        private layout() { }
    }

    public static final class string {
        public static int terminal_label = 2131558466;
        private string() { }
    }

    public static final class style {
        public static int VellebexDialogMotion = 2131624097;
        public static int VellebexDialogTheme = 2131624098;
        public static int VellebexLaunchTheme = 2131624099;
        private style() { }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131755008;
        public static int document_paths = 2131755009;
        private xml() { }
    }
}
