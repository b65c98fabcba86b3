/*
 * Hour options 1 to 5; each option's number and label are taken from its constant name after the
 * leading letter, so h3 gives 3.
 */
package com.jalrera.jiejie.time;

enum HourChoice {
    h1,
    h2,
    h3,
    h4,
    h5,;

    @Override
    public String toString() {
        return name().substring(1) + "小时";
    }

    public int getValue() {
        return Integer.parseInt(name().substring(1));
    }

    public static HourChoice valueToChoice(int hour) {
        for (HourChoice choice : HourChoice.values()) {
            if (choice.getValue() == hour) {
                return choice;
            }
        }
        // An hour outside 1 to 5, such as 6, gives null.
        return null;
    }
}
