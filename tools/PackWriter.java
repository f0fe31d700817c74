import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource pack (/res.png, /resimg.png) and music (/1.mid, /2.mid, /3.mid) into
 * the folder given as its argument. The build runs it; everything it writes comes from the
 * readable data below, in the layout MainCanvas reads. The art is blank single-colour
 * placeholders and the music is silent.
 */
public class PackWriter {
    static final int W = 176, H = 220, CELL = 20;

    // Unit stat indexes, as Unit names them.
    static final int ATTACK = 22, DEFENCE = 23, MOVE = 24;

    static final String[] STRINGS = {
            // 0 title menu
            "新游戏\n读取进度\n关于\n帮助\n退出",
            // 1 in-game menu
            "保存进度\n部队一览\n音效\n托管\n返回标题\n结束回合",
            // 2 help; line 5 is the heading, and the last line is not shown
            "方向键移动光标\n确定键选择我军部队\n再按确定键移动到蓝色格\n之后选择攻击或待机\n击败敌人可以升级\n游戏帮助\n左软键打开菜单\n右软键结束回合\n消灭全部敌人即胜利\n我军全灭则失败\n击败敌人后获得等级\n等级可以提升能力\n菜单中可以保存进度\n托管时由电脑指挥\n",
            // 3 about
            "边境战记\n\n回合制战棋游戏。\n\n在格子地图上指挥你的部队，与敌军轮流行动。\n\n剑士、弓手、骑兵与重甲各有所长：移动力、攻击范围、攻击力和防御力都不相同。\n\n击败敌人的部队会获得等级，可以用来提升攻击、防御或移动。\n\n图像与音乐为占位内容。\n\n按返回键回到标题。",
            // 4 messages
            "载入中 %0\n按任意键\n读取失败，开始新游戏\n-\n保存成功\n保存失败\n按任意键开始",
            // 5 button labels
            "确定\n返回\n继续\n跳过\n取消\n是\n否",
            // 6 board texts
            "第%0回合 我军行动\n敌军行动\n胜利！敌军已被击退\n败北……我军全灭",
    };

    // Unit types: name, hit points, attack, defence, move, range, icon frame, animation.
    static final Object[][] TYPES = {
            {"剑士", 20, 7, 3, 4, 1, 0, 1},
            {"弓手", 15, 6, 1, 3, 2, 1, 2},
            {"骑兵", 22, 8, 2, 5, 1, 2, 3},
            {"重甲", 28, 6, 5, 3, 1, 3, 4},
    };
    static final int[] TYPE_COLOURS = {0xE0E0E0, 0x60C040, 0xE0A020, 0x806040};

    // Upgrades: label, stat index, amount.
    static final Object[][] UPGRADES = {
            {"攻击+2", ATTACK, 2},
            {"防御+2", DEFENCE, 2},
            {"移动+1", MOVE, 1},
    };

    // Terrain: '.' grass, ',' road, '~' water, '#' rock, 'T' forest; water and rock block.
    static final String TERRAIN = ".,~#T";
    static final int[] TERRAIN_COLOURS = {0x4A9A3A, 0xC8B070, 0x3060C0, 0x707070, 0x2E6A2A};
    static final int BLOCKING = (1 << 2) | (1 << 3);

    static final Object[][] STAGES = {
            {"边境之战", "边境之战", "击败全部敌军",
                    new String[]{
                            "..T....#..",
                            "..T...##..",
                            "....,.....",
                            "~~..,..T..",
                            "~~~.,.....",
                            "....,..~~.",
                            "..T.,..~~.",
                            "....,.....",
                            ".##.,...T.",
                            "....,.....",
                            "..T.,.....",
                            "....,.....",
                    },
                    // type, side, column, row
                    new int[]{0, 0, 3, 10, 1, 0, 5, 11, 2, 0, 6, 10, 0, 1, 4, 2, 3, 1, 6, 1},
                    new String[]{"敌军越过了边境！", "全军出击，守住防线！"},
                    // menu style and portrait animation of each line
                    new int[]{1, 5, 2, 6}},
            {"渡河之战", "渡河之战", "击败河对岸的敌军",
                    new String[]{
                            "....T.....",
                            ".T.....T..",
                            "..........",
                            "...,,,....",
                            "~~~,~~~~~~",
                            "~~~,~~~~~~",
                            "...,......",
                            "..T,...T..",
                            "...,......",
                            "...,..##..",
                            "..........",
                            "..........",
                    },
                    new int[]{0, 0, 2, 10, 1, 0, 4, 11, 2, 0, 6, 10, 3, 0, 7, 11,
                            0, 1, 2, 2, 1, 1, 5, 1, 2, 1, 7, 2, 3, 1, 4, 3},
                    new String[]{"敌军在河对岸集结。", "从桥上冲过去！"},
                    new int[]{3, 5, 4, 6}},
    };

    static final List<byte[]> images = new ArrayList<>();
    static final Map<String, Integer> imageIds = new HashMap<>();
    static final List<int[]> tiles = new ArrayList<>();
    static final List<int[]> spriteFrames = new ArrayList<>();

    /** A blank single-colour image, shared by every caller that wants the same one. */
    static int image(int w, int h, int rgb) throws IOException {
        String key = w + "x" + h + ":" + rgb;
        Integer id = imageIds.get(key);
        if (id != null)
            return id;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        images.add(png.toByteArray());
        imageIds.put(key, images.size() - 1);
        return images.size() - 1;
    }

    /** Tile words: image, source x and y plus 2048; transform, width, height. */
    static int tile(int img, int w, int h) {
        for (int i = 0; i < tiles.size(); i++)
            if (tiles.get(i)[0] >> 24 == img && tiles.get(i)[1] == (w << 12 | h))
                return i;
        tiles.add(new int[]{img << 24 | 2048 << 12 | 2048, w << 12 | h});
        return tiles.size() - 1;
    }

    /** A part word: tile, then x and y offsets plus 512. */
    static int part(int tile, int dx, int dy) {
        return tile << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** A part showing a w by h box of one colour centred at (dx, dy). */
    static int box(int w, int h, int rgb, int dx, int dy) throws IOException {
        return part(tile(image(w, h, rgb), w, h), dx, dy);
    }

    /** A frame record of several parts, kept in the sprite frame table. */
    static int frame(int... parts) {
        spriteFrames.add(parts);
        return 0x80000000 | (spriteFrames.size() - 1);
    }

    /** A menu panel with rows of entry slots and the highlight on one of them. */
    static int menu(int rows, int chosen, int rowStep, int panelW, int dy, int highlight) throws IOException {
        int[] parts = new int[rows + 2];
        int top = dy - (rows * rowStep) / 2 + rowStep / 2;
        parts[0] = box(panelW, rows * rowStep + 12, 0x203040, 0, dy);
        parts[1] = box(panelW - 6, rowStep - 2, highlight, 0, top + chosen * rowStep);
        for (int i = 0; i < rows; i++)
            parts[i + 2] = box(panelW - 16, rowStep - 8, 0x405060, 0, top + i * rowStep);
        return frame(parts);
    }

    /** Two choices side by side, the chosen one outlined. */
    static int picker(int chosen, int highlight) throws IOException {
        int x = chosen == 0 ? -20 : 20;
        return frame(box(36, 22, highlight, x, 0), box(30, 16, 0x305030, -20, 0), box(30, 16, 0x305030, 20, 0));
    }

    static int filler() throws IOException {
        return box(2, 2, 0x808080, 0, 0);
    }

    static byte[] animation(int... records) throws IOException {
        // The image ids come first, so that the images are referenced while the sprite is loaded.
        TreeSet<Integer> ids = new TreeSet<>();
        for (int r : records) {
            int[] parts = r < 0 ? spriteFrames.get(r & 0x7FFFFFFF) : new int[]{r};
            for (int p : parts)
                ids.add(tiles.get(p >> 20 & 2047)[0] >> 24 & 255);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(ids.size());
        for (int id : ids)
            out.writeShort(id);
        out.writeShort(records.length);
        for (int r : records)
            out.writeInt(r);
        return b.toByteArray();
    }

    static int[] records(int count, int fill) {
        int[] r = new int[count];
        Arrays.fill(r, fill);
        return r;
    }

    static byte[][] animations() throws IOException {
        byte[][] a = new byte[17][];
        // 0 intro logo
        a[0] = animation(box(120, 50, 0x808080, 0, -20));
        // 1 title: the logo slides down, then holds
        int[] title = new int[8];
        for (int i = 0; i < title.length; i++)
            title[i] = box(140, 44, 0xC09030, 0, -95 + i * 5);
        a[1] = animation(title);
        // 2 interface sprites
        int[] ui = records(26, filler());
        ui[1] = frame(box(14, 8, 0x40C040, 8, -5), box(14, 8, 0x80E080, 8, -5), box(14, 8, 0xC04040, -8, -5), box(8, 6, 0xFFFFFF, 0, -4));
        ui[2] = frame(box(4, 7, 0xFFFFFF, 0, 0), box(4, 7, 0xFFFFFF, 0, 0));
        // A single-part strip of 13 glyphs 7 pixels wide: digits, '/', '-', '+'.
        ui[8] = part(tile(image(91, 9, 0xF0F0F0), 7, 9), 3, -4);
        ui[9] = frame(box(12, 10, 0xD04040, 3, 5), box(12, 10, 0x4060D0, 3, 5), box(12, 10, 0xE0C040, 3, 5));
        ui[18] = picker(0, 0x40E080);
        ui[19] = picker(1, 0x40E080);
        ui[20] = picker(0, 0xE08040);
        ui[21] = picker(1, 0xE08040);
        ui[24] = box(168, 212, 0x182838, 0, 0);
        ui[25] = box(150, 34, 0x203040, 0, 18);
        a[2] = animation(ui);
        // 4 help picture
        a[4] = animation(box(80, 40, 0x6080A0, 0, 0));
        // 10 in-game popups: the menu with entry i chosen
        int[] popup = new int[6];
        for (int i = 0; i < popup.length; i++)
            popup[i] = menu(6, i, 20, 110, 0, 0xE0C040);
        a[10] = animation(popup);
        // 11 frames, drawn from the top left of menus
        int[] frames = records(26, filler());
        for (int k = 0; k < 6; k++)
            frames[k] = box(70, 13 * (k + 2) + 12, 0x203040, 35, (13 * (k + 2) + 12) / 2);
        frames[6] = box(6, 6, 0xE0C040, 0, 0);
        frames[7] = box(5, 5, 0x909090, 0, 0);
        frames[13] = box(172, 90, 0x203040, 0, 65);
        frames[16] = box(70, 24, 0x203040, 35, 12);
        frames[17] = box(70, 26, 0x203040, 35, 13);
        frames[18] = box(70, 13 * 8 + 12, 0x203040, 35, (13 * 8 + 12) / 2);
        frames[22] = box(172, 90, 0x283848, 0, 65);
        frames[25] = box(172, 46, 0x203040, 0, -85);
        a[11] = animation(frames);
        // 13 title menu: entry i chosen
        int[] title2 = new int[5];
        for (int i = 0; i < title2.length; i++)
            title2[i] = menu(5, i, 19, 110, 45, 0xE0C040);
        a[13] = animation(title2);
        // 14 unit type icons
        int[] icons = new int[TYPES.length];
        for (int i = 0; i < icons.length; i++)
            icons[i] = box(10, 10, TYPE_COLOURS[i], 5, 6);
        a[14] = animation(icons);
        // 15 map cursor, two blinking frames
        a[15] = animation(corners(8), corners(9));
        // 16 loading bar, one more piece per frame
        int[] load = new int[11];
        for (int i = 0; i < load.length; i++)
            load[i] = box(9, 10, 0x40C040, -55 + i * 11, 30);
        a[16] = animation(load);
        for (int i = 0; i < a.length; i++)
            if (a[i] == null)
                a[i] = animation(filler());
        return a;
    }

    static int corners(int d) throws IOException {
        return frame(box(4, 4, 0xFFE040, -d, -d), box(4, 4, 0xFFE040, d, -d), box(4, 4, 0xFFE040, -d, d), box(4, 4, 0xFFE040, d, d));
    }

    /** The header animations: dialogue panels, one per unit type with a sub per side, portraits. */
    static int[][][] headerAnimations() throws IOException {
        List<int[][]> list = new ArrayList<>();
        int panel = box(176, 64, 0x203040, 0, 58);
        list.add(new int[][]{{panel}, {panel}, {box(176, 44, 0x203040, 0, 68)}});
        int[] sides = {0x3050D0, 0xD04030};
        for (int t = 0; t < TYPES.length; t++) {
            int[][] subs = new int[2][];
            for (int s = 0; s < 2; s++) {
                int badge = box(6, 6, TYPE_COLOURS[t], 4, -5);
                subs[s] = new int[]{frame(box(14, 16, sides[s], 0, -1), badge), frame(box(14, 16, sides[s], 0, 1), badge)};
            }
            list.add(subs);
        }
        list.add(new int[][]{{box(36, 36, 0x3050D0, 18, 18)}});
        list.add(new int[][]{{box(36, 36, 0x30A060, 18, 18)}});
        return list.toArray(new int[0][][]);
    }

    static byte[] table(String[] keys, int[] descriptors, int strings, int values, Object[][] rows) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(keys.length);
        out.writeShort(rows.length);
        for (String k : keys)
            out.writeUTF(k);
        for (int d : descriptors)
            out.writeInt(d);
        out.writeShort(strings);
        out.writeShort(values);
        for (Object[] row : rows) {
            for (int i = 0; i < strings; i++)
                out.writeUTF((String) row[i]);
            for (int i = strings; i < strings + values; i++)
                out.writeInt((Integer) row[i]);
        }
        return b.toByteArray();
    }

    /** A field descriptor: kind (0 text), entry index, right shift, width. */
    static int field(int kind, int entry) {
        return kind == 0 ? entry << 8 : 32 << 24 | entry << 8 | kind;
    }

    static byte[][] tables() throws IOException {
        byte[][] t = new byte[9][];
        t[3] = table(new String[]{"name", "stat", "amount"}, new int[]{field(0, 0), field(1, 0), field(1, 1)}, 1, 2, UPGRADES);
        String[] keys = {"name", "hp", "attack", "defence", "move", "range", "icon", "animation"};
        int[] descriptors = new int[keys.length];
        for (int i = 1; i < keys.length; i++)
            descriptors[i] = field(1, i - 1);
        t[4] = table(keys, descriptors, 1, 7, TYPES);
        for (int i = 0; i < t.length; i++)
            if (t[i] == null)
                t[i] = table(new String[]{""}, new int[]{0}, 0, 0, new Object[0][]);
        return t;
    }

    static byte[] stage(Object[] s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        String[] map = (String[]) s[3];
        int[] terrainTiles = new int[TERRAIN.length()];
        short[] stageImageIds = new short[TERRAIN.length()];
        for (int i = 0; i < terrainTiles.length; i++) {
            stageImageIds[i] = (short) image(CELL, CELL, TERRAIN_COLOURS[i]);
            terrainTiles[i] = tile(stageImageIds[i], CELL, CELL);
        }
        out.writeUTF((String) s[0]);
        writeShorts(out, stageImageIds);
        writeStrings(out, new String[]{(String) s[1], (String) s[2]});
        writeInts(out, (int[]) s[4]);
        byte[] shifts = new byte[12];
        shifts[6] = CELL;
        shifts[8] = CELL;
        out.write(shifts);
        for (int i = 0; i < 5; i++)
            out.writeInt(i == 0 ? BLOCKING : 0);
        out.writeShort(0);
        // tileIds[0]: the dialogue panel animation; tileIds[1]: the tile of each terrain code
        out.writeShort(1);
        out.writeByte(0);
        out.writeShort(terrainTiles.length);
        for (int t : terrainTiles)
            out.writeByte(t);
        out.writeShort(1);
        writeStrings(out, (String[]) s[5]);
        writeInts(out, (int[]) s[6]);
        out.writeByte(map[0].length());
        out.writeByte(map.length);
        for (String row : map)
            for (int c = 0; c < row.length(); c++)
                out.writeInt(TERRAIN.indexOf(row.charAt(c)));
        return b.toByteArray();
    }

    static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        out.writeShort(a.length);
        for (short v : a)
            out.writeShort(v);
    }

    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a)
            out.writeInt(v);
    }

    static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (String v : a)
            out.writeUTF(v);
    }

    static byte[] header(int[][] offsets, int[][][] anims) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt(offsets.length << 24);
        for (int[] o : offsets) {
            if (o == null)
                out.writeShort(0);
            else
                writeInts(out, o);
        }
        out.writeUTF("");
        writeStrings(out, STRINGS);
        out.writeShort(0);
        out.writeShort(tiles.size());
        for (int[] t : tiles) {
            out.writeInt(t[0]);
            out.writeInt(t[1]);
        }
        out.writeShort(spriteFrames.size());
        for (int[] f : spriteFrames)
            writeInts(out, f);
        out.writeByte(anims.length);
        for (int[][] a : anims) {
            out.writeInt(0);
            out.writeByte(a.length);
            for (int[] sub : a)
                writeInts(out, sub);
        }
        return b.toByteArray();
    }

    static void put(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        byte[][] tables = tables();
        // Stages first: a stage stores its terrain tile ids as bytes.
        byte[][] stages = new byte[STAGES.length][];
        for (int i = 0; i < stages.length; i++)
            stages[i] = stage(STAGES[i]);
        byte[][] anims = animations();
        int[][][] headerAnims = headerAnimations();
        // The fading effect draws image 78: fill the slots before it, then put it there.
        if (images.size() > 78)
            throw new IllegalStateException("more than 78 images before the fading image");
        while (images.size() < 78)
            image(1, 1, 0x010101 * images.size());
        image(W, 60, 0x401010);

        // resimg.png: its length, then each image as a 2-byte length and the PNG bytes.
        ByteArrayOutputStream imgs = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(imgs);
        int[] imageOffsets = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            imageOffsets[i] = 4 + out.size();
            out.writeShort(images.get(i).length);
            out.write(images.get(i));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new DataOutputStream(file).writeInt(4 + imgs.size());
        imgs.writeTo(file);
        put(dir, "resimg.png", file.toByteArray());

        // res.png: the header with the chunk offset tables, then the chunks they point at.
        int[][] offsets = {null, new int[tables.length], null, imageOffsets, new int[anims.length], new int[stages.length]};
        int pos = header(offsets, headerAnims).length;
        byte[][][] chunks = {tables, anims, stages};
        int[] table = {1, 4, 5};
        for (int c = 0; c < chunks.length; c++)
            for (int i = 0; i < chunks[c].length; i++) {
                offsets[table[c]][i] = pos;
                pos += chunks[c][i].length;
            }
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        res.write(header(offsets, headerAnims));
        for (byte[][] group : chunks)
            for (byte[] chunk : group)
                res.write(chunk);
        put(dir, "res.png", res.toByteArray());

        // Music: a MIDI file with one empty track.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int i = 1; i <= 3; i++)
            put(dir, i + ".mid", midi);
    }
}
