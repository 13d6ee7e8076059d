/**
 * Keeps a stored value and name for each menu item, grouped into four categories, along with
 * cursor state for browsing and a four-slot name editor. The static initializer calls init, which
 * gives every entry a default name and value 0, sets an item limit of 4 for category 0 and 0 for
 * the rest, and resets the cursors. Callers move categoryIndex and itemIndex with the
 * next/previous methods, then read or save the entry at that pair. startNameEntry, nextChar,
 * previousChar and commitChar edit a name one character at a time.
 */
public class NameEntry {
    private static final String[] labels = {
            StringTable.strings[0], StringTable.strings[1],
            StringTable.strings[2], StringTable.strings[3]
    };
    /**
     * Offsets used by getGlobalIndex to number items across categories: category 0 covers 0–3,
     * category 1 covers 4–8, category 2 covers 9–13 and category 3 covers 14–18.
     */
    private static final short[] columnStarts = {0, 4, 9, 14};
    public static final String[][] menuItems = {
            {StringTable.strings[65], StringTable.strings[66], StringTable.strings[67], StringTable.strings[68]},
            {StringTable.strings[70], StringTable.strings[71], StringTable.strings[72], StringTable.strings[73], StringTable.strings[74]},
            {StringTable.strings[75], StringTable.strings[76], StringTable.strings[77], StringTable.strings[78], StringTable.strings[79]},
            {StringTable.strings[80], StringTable.strings[81], StringTable.strings[82], StringTable.strings[83], StringTable.strings[84]}
    };

    public static short savedCategory;
    public static short savedItem;
    public static short categoryIndex;
    public static short itemIndex;
    public static short unlockedCategory;

    /**
     * The highest itemIndex nextItem may reach in each category, further capped by the item count.
     */
    public static int[] itemLimits;
    public static final int categoryCount = labels.length;

    public static String[][] entryNames;
    public static int[][] entryValues;
    public static char[] nameChars;
    public static int currentChar;
    public static int charPos;

    static {
        init();
    }

    public static void init() {
        itemLimits = new int[categoryCount];
        for (int i = categoryCount; i > 0; ) {
            --i;
            itemLimits[i] = 0;
        }
        itemLimits[0] = 4;
        unlockedCategory = 0;
        itemIndex = 0;
        categoryIndex = 0;
        savedCategory = -1;

        entryValues = new int[categoryCount][];
        entryNames = new String[categoryCount][];
        for (int i = categoryCount; i != 0; --i) {
            int count = menuItems[i - 1].length;
            entryValues[i - 1] = new int[count];
            entryNames[i - 1] = new String[count];
            for (int j = count; j > 0; ) {
                --j;
                // Default names cycle through four fixed strings by index modulo 4.
                switch (j % 4) {
                    case 0:
                        entryNames[i - 1][j] = "MARTA";
                        break;
                    case 1:
                        entryNames[i - 1][j] = "BRUNO";
                        break;
                    case 2:
                        entryNames[i - 1][j] = "NINA";
                        break;
                    case 3:
                        entryNames[i - 1][j] = "LEO";
                }
                entryValues[i - 1][j] = 0;
            }
        }

        nameChars = new char[4];
    }

    public static String getCategoryName() {
        return labels[categoryIndex];
    }

    public static int getGlobalIndex() {
        return columnStarts[categoryIndex] + itemIndex;
    }

    public static String getItemName() {
        return menuItems[categoryIndex][itemIndex];
    }

    /**
     * Returns 3 until unlockedCategory reaches 3, then 4. Because nextCategory stops at this value
     * minus 1, categories 0–2 are always reachable and category 3 only after unlocking.
     */
    public static int getMaxCategory() {
        return unlockedCategory < categoryCount - 1 ? categoryCount - 1 : categoryCount;
    }

    public static int getItemCount() {
        return menuItems[categoryIndex].length;
    }

    public static int getItemLimit() {
        return itemLimits[categoryIndex];
    }

    public static boolean hasNextItem() {
        return itemIndex < menuItems[categoryIndex].length - 1;
    }

    /**
     * Returns true whenever the current category is not the last. It raises unlockedCategory only
     * when the current category is the highest one unlocked.
     */
    public static boolean unlockNextCategory() {
        if (categoryIndex < categoryCount - 1) {
            if (categoryIndex == unlockedCategory && unlockedCategory < categoryCount - 1) {
                ++unlockedCategory;
            }
            return true;
        }
        return false;
    }

    public static boolean nextCategory() {
        if (categoryIndex < getMaxCategory() - 1) {
            ++categoryIndex;
            return true;
        }
        return false;
    }

    /**
     * With advance false this only reports whether a previous category exists.
     */
    public static boolean previousCategory(boolean advance) {
        if (categoryIndex > 0) {
            if (advance) {
                --categoryIndex;
            }
            return true;
        }
        return false;
    }

    public static boolean nextItem() {
        if (itemIndex < itemLimits[categoryIndex] && itemIndex < menuItems[categoryIndex].length - 1) {
            ++itemIndex;
            return true;
        }
        return false;
    }

    public static boolean previousItem() {
        if (itemIndex > 0) {
            --itemIndex;
            return true;
        }
        return false;
    }

    /**
     * commitChar cycles charPos through 0–3, so the name needs at least four characters.
     */
    public static void startNameEntry(String name) {
        charPos = 0;
        nameChars = name.toCharArray();
        currentChar = nameChars[0];
    }

    public static void saveEntry(String name, int value) {
        entryNames[categoryIndex][itemIndex] = name;
        entryValues[categoryIndex][itemIndex] = value;
    }

    public static String getEntryName(int index) {
        return entryNames[categoryIndex][index];
    }

    public static int getEntryValue() {
        return entryValues[categoryIndex][itemIndex];
    }

    public static int getValueAt(int index) {
        return entryValues[categoryIndex][index];
    }

    /**
     * Cycles space, then 0–9, then A–Z, then back to space. Example: '9' (57) jumps to 'A' (65),
     * and any other value simply increments.
     */
    public static void nextChar() {
        if (currentChar == 32) {
            currentChar = 48;
        } else if (currentChar == 57) {
            currentChar = 65;
        } else if (currentChar == 90) {
            currentChar = 32;
        } else {
            currentChar++;
        }
    }

    public static void previousChar() {
        if (currentChar == 32) {
            currentChar = 90;
        } else if (currentChar == 48) {
            currentChar = 32;
        } else if (currentChar == 65) {
            currentChar = 57;
        } else {
            currentChar--;
        }
    }

    /**
     * Stores the chosen character, moves to the next slot with a wrap after slot 3, and loads that
     * slot's existing character as the new current one.
     */
    public static void commitChar() {
        nameChars[charPos] = (char) currentChar;
        ++charPos;
        if (charPos == 4) {
            charPos = 0;
        }
        currentChar = nameChars[charPos];
    }
}
