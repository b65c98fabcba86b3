/*
 * Minute options 15, 30, 45, 60 and 120; each option's number and label are taken from its name
 * after the leading letter, so m120 gives 120.
 */
package com.jalrera.jiejie.time;

enum MinuteChoice {
    m15,
    m30,
    m45,
    m60,
    m120,;

    @Override
    public String toString() {
        return name().substring(1) + "分钟";
    }

    public int getValue() {
        return Integer.parseInt(name().substring(1));
    }

    public static MinuteChoice valueToChoice(int minute) {
        for (MinuteChoice choice : MinuteChoice.values()) {
            if (choice.getValue() == minute) {
                return choice;
            }
        }
        // A minute value not in the list, such as 20, gives null.
        return null;
    }
}
