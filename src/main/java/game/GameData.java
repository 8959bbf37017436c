/*
 * Holds the game's constant strings and data tables as static final fields of an interface, so
 * Sprite and TileLayer read them by simple name through implements GameData. The menu and help
 * arrays hold label and text strings. The five per-level id tables and the two position tables
 * each have 16 entries. effectIds, resourceIds and animationTable feed Sprite's sound effects, its
 * resource release list and its dying animation. Only the array references are final, so any
 * element can still be changed at run time.
 */
package game;

public interface GameData {
  public static final String[] mainMenuItems = new String[]{
    "Start game",
    "High score",
    "Options",
    "Help",
    "Quit"
  };
  /**
   * helpTopics and helpTexts both hold five entries, so any index from 0 to 4 is valid in either.
   */
  public static final String[] helpTopics = new String[]{
    "Overview",
    "Game progression",
    "Points Scoring",
    "Keys",
    "Credits"
  };
  /**
   * Four entries; Options and Help repeat labels also found in mainMenuItems.
   */
  public static final String[] pauseMenuItems = new String[]{
    "Save level",
    "Options",
    "Help",
    "Back"
  };
  /**
   * A jagged table: row 0 holds one item and row 1 holds two, so which item indexes are valid
   * depends on the row picked.
   */
  public static final String[][] gameMenuItems = new String[][]{
    new String[]{
      "New Game"
    },
    new String[]{
      "Continue Game",
      "New  Game"
    }
  };
  /**
   * Three entries, indexes 0 to 2.
   */
  public static final String[] continueMenuItems = new String[]{
    "Continue Game",
    "Restart Level",
    "Goto Main Menu"
  };
  /**
   * Two entries, so only indexes 0 and 1 are valid.
   */
  public static final String[] soundMenuItems = new String[]{
    "Music",
    "Sound"
  };
  /**
   * Entries 2 to 4 break lines with \n escapes, while entries 0 and 1 contain none.
   */
  public static final String[] helpTexts = new String[]{
    "Rick Ranger is a arcade/puzzle game.Armed with a pistol and bombs, Rick must fight enemies and evade countless traps in 16 levels.",
    "Rick can jump and climb, and carry a limited amount of bombs and ammunition for his gun.The gun is mostly used to shoot enemies the bombs are generally used for puzzle solving, such as blowing out certain blocks.",
    "By collecting various things, you make hit points:\nLamp - 10 points, Emerald - 100 points.\nIn the game  there are next bonuses:Lives Vase - adds 1 life, Ammunition - adds 5 cartridges, the Explosive - adds 2 bombs.",
    "Use 2, 4, 6, 8 or the Direction Pad to move your hero.\nACTION KEY: 0 a throw of a bomb and 5 the fire from the pistol\nIN-GAME MENU: left soft key or (#)",
    "Publisher Northwind Games. http://www.publisher.example\nDeveloper Bluefield Studio. http://www.developer.example\nCommercial use of this software is prohibited. Nothing in this statement constitutes a waiver of any rights under U.S.Copyright law or any other Federal or state law, or the laws of any other country."
  };
  /**
   * Five tables of level data, one id per level, 16 entries each, the same count as startPositions
   * and exitPositions.
   */
  public static final int[] mapIds = {
    608438202,
    692325046,
    776210616,
    860096648,
    943984414,
    1027869978,
    1111754790,
    1195640922,
    1279527686,
    1363413290,
    1447300033,
    1531187264,
    1615072340,
    1698959486,
    1782842910,
    1866729110
  };
  /**
   * With a zero-based level number, valid indexes run from 0 to 15 in this and the other per-level
   * tables.
   */
  public static final int[] solidRectIds = {
    625213755,
    709100155,
    792986171,
    876872155,
    960758251,
    1044644363,
    1128530467,
    1212416667,
    1296302603,
    1380188851,
    1464074827,
    1547960923,
    1631847187,
    1715733051,
    1799618787,
    1883504995
  };
  public static final int[] platformRectIds = {
    641990739,
    725876795,
    809763027,
    893648947,
    977535091,
    1061421243,
    1145307299,
    1229193451,
    1313079419,
    1396965507,
    1480851699,
    1564737803,
    1648623955,
    1732509947,
    1816395899,
    1900281883
  };
  public static final int[] climbRectIds = {
    675545147,
    759431235,
    843317339,
    927203435,
    1011089459,
    1094975555,
    1178861619,
    1262747731,
    1346633787,
    1430519883,
    1514405987,
    1598292083,
    1682178155,
    1766064187,
    1849950355,
    1933836315
  };
  public static final int[] spriteListIds = {
    658768134,
    742654316,
    826541090,
    910426816,
    994312614,
    1078199408,
    1162085336,
    1245971432,
    1329857390,
    1413743666,
    1497629794,
    1581516216,
    1665402258,
    1749287990,
    1833173394,
    1917059854
  };
  /**
   * Holds 16 two-value entries, as does exitPositions.
   */
  public static final int[][] startPositions = new int[][]{
    new int[]{
      16,
      272
    },
    new int[]{
      16,
      128
    },
    new int[]{
      16,
      80
    },
    new int[]{
      16,
      160
    },
    new int[]{
      16,
      320
    },
    new int[]{
      16,
      64
    },
    new int[]{
      16,
      144
    },
    new int[]{
      16,
      272
    },
    new int[]{
      96,
      16
    },
    new int[]{
      16,
      144
    },
    new int[]{
      64,
      544
    },
    new int[]{
      16,
      976
    },
    new int[]{
      16,
      80
    },
    new int[]{
      16,
      160
    },
    new int[]{
      16,
      912
    },
    new int[]{
      16,
      240
    }
  };
  /**
   * Every value in startPositions is a multiple of 16, but not every value here is: entry 0 holds
   * 49 and entry 9 holds 8.
   */
  public static final int[][] exitPositions = new int[][]{
    new int[]{
      912,
      49
    },
    new int[]{
      1200,
      144
    },
    new int[]{
      640,
      768
    },
    new int[]{
      1024,
      288
    },
    new int[]{
      1440,
      608
    },
    new int[]{
      960,
      592
    },
    new int[]{
      800,
      512
    },
    new int[]{
      400,
      624
    },
    new int[]{
      992,
      640
    },
    new int[]{
      656,
      8
    },
    new int[]{
      1200,
      160
    },
    new int[]{
      960,
      288
    },
    new int[]{
      688,
      608
    },
    new int[]{
      960,
      992
    },
    new int[]{
      320,
      0
    },
    new int[]{
      1248,
      160
    }
  };
  /**
   * Sprite passes several of these values directly to GameLet.getPlayer for effects, but
   * only when effectsEnabled is set.
   */
  public static final int[] effectIds = new int[]{
    71436123,
    88214349,
    104988782,
    121765999,
    138543234,
    54605000,
    155320489,
    172097681,
    188874881,
    205652087,
    222429301
  };
  /**
   * Twenty-one ids. Sprite.loadSprites copies entries 7 to 20, marks some with -1 and hands the
   * copy to GameLet.unloadResources. Every non-zero resource column of Sprite.typeTable is one of
   * these values; for example, the type 0 row uses entry 17.
   */
  public static final int[] resourceIds = new int[]{
    339937292,
    356712614,
    373491563,
    591742370,
    239278774,
    541197071,
    557974795,
    272826745,
    289603948,
    306382695,
    323158280,
    390268225,
    407044585,
    423821555,
    440600402,
    474153220,
    490930685,
    507707620,
    524484770,
    457376800,
    574816950
  };
  /**
   * Three rows of 18 steps, one column per update, read by Sprite for dying enemies. Row 0 plus 3
   * gives the frame, so frames 3 and 4 alternate. Row 1 is added to x and row 2 to y, so over all
   * steps x grows by 46 and y by 116. The rows must keep equal lengths, because Sprite bounds the
   * step by row 0 alone.
   */
  public static final short[][] animationTable = new short[][]{
    new short[]{
      0,
      1,
      0,
      1,
      0,
      1,
      0,
      1,
      0,
      1,
      0,
      1,
      0,
      1,
      0,
      1,
      0,
      1
    },
    new short[]{
      4,
      4,
      4,
      4,
      4,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2,
      2
    },
    new short[]{
      -4,
      0,
      0,
      4,
      4,
      8,
      8,
      8,
      8,
      8,
      8,
      8,
      8,
      8,
      8,
      8,
      8,
      16
    }
  };
}
