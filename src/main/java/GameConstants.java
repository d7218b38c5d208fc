interface GameConstants {

    int[] defaultSettings = {
        11, 700,
        0, 0,
        20,
        8,
        150
    };

    /** Resource pack of each sprite group (GameState.sprites[group]). */
    String[] paths = {"/3", "/7", "/10", "/11"};

    /**
     * Sprite ids per sprite group (indexed by group) that MenuScreen.findTableIndex maps to load
     * style 0, 1 and 2; an id in none of them loads with style 3.
     */
    byte[][] groupB = {{}, {}, {}, {}};
    byte[][] groupC = {{}, {}, {}, {}};
    byte[][] groupD = {{}, {}, {}, {}};
}
