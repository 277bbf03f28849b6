package app.enummap;

import app.library.LibraryType;

// switch 문에서 LibraryType 값을 case 번호로 바꾸는 표
public final class EnumSwitchMap {
    /**
     * Indexed by ordinal; entries that are not set stay 0, so only RX_KOTLIN maps to case 1.
     */
    public static final int[] LIBRARY_TYPE_CASES = new int[LibraryType.values().length];

    static {
        LIBRARY_TYPE_CASES[LibraryType.RX_KOTLIN.ordinal()] = 1;
    }
}
