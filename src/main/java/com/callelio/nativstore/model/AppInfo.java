package com.callelio.nativstore.model;

public final class AppInfo {
    public String icon;
    public int id;
    public String name;
    public int parent;
    public CardStyle iconType;
    public int count;

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof AppInfo))
            return false;

        final AppInfo other = (AppInfo) obj;

        // A null icon, name or iconType on this object makes the result false, even when
        // compared with itself; a null iconType on the other object makes it false too.
        return (id == other.id)
                && (parent == other.parent)
                && (count == other.count)
                && (this.icon != null && this.icon.equals(other.icon))
                && (this.name != null && this.name.equals(other.name))
                && (this.iconType != null && other.iconType != null && this.iconType.value == other.iconType.value);
    }

    /**
     * Numeric values run 0 to 3 in declaration order.
     */
    public enum CardStyle {
        TYPE_LIGHT(0),
        TYPE_REGULAR(1),
        TYPE_SOLID (2),
        TYPE_BRANDS(3);

        public int value;

        CardStyle(int value) {
            this.value = value;
        }

        /**
         * Unknown numbers do not fail. They fall back to TYPE_LIGHT, so 7 maps to TYPE_LIGHT.
         */
        public static CardStyle fromValue(int value) {
            CardStyle[] values = values();
            for (CardStyle style: values) {
                if (style.value == value) {
                    return style;
                }
            }
            return TYPE_LIGHT;
        }
    }
}
