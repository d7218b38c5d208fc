interface GameConstants {

    int[] defaultSettings = {
        11, 700,
        0, 0,
        20,
        8,
        150
    };
}
