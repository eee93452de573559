package AlnoNo;

import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameEngine {
    // --- Main game objects ---
    GameCanvas canvas;
    Graphics graphics;
    int colorRed, colorGreen, colorBlue;

    // --- Drawing and background ---
    int anchorMidLeft = 0;
    int anchorCenter = 0;
    int anchorMidRight = 0;
    int anchorTopLeft = 0;
    int anchorTopCenter = 0;
    int anchorTopRight = 0;
    int anchorBottomLeft = 0;
    int anchorBottomCenter = 0;
    int anchorBottomRight = 0;
    Font font = null;
    int lineHeight = 8;
    int fontAscent = 4;
    boolean clipped = false;
    int[] leftEdge;
    int[] rightEdge;

    // --- Stack of saved clip areas ---
    int clipDepth = 0;
    int clipStackSize = 5;
    int[] clipX = new int[clipStackSize + 1];
    int[] clipY = new int[clipStackSize + 1];
    int[] clipW = new int[clipStackSize + 1];
    int[] clipH = new int[clipStackSize + 1];
    int offsetX;
    int offsetY;
    int topOffset = 0;

    // --- Keys ---
    int keyAccelerate;
    int keyBrake;
    int keyLeft;
    int keyRight;
    int keyAction;
    String[] keyNames = new String[6];
    byte[] palette = new byte[96];
    byte[] savedPalette = new byte[96];
    boolean paletteMode = false;
    int frameCount = 0;

    // --- FPS timer ---
    int fpsTimer = 0;
    int fps = 0;

    // --- Read buffer ---
    byte[] readBuffer = null;
    int bufferSize = 1024;
    int streamOffset = 0;
    InputStream resourceStream;
    boolean endOfText = false;
    int textOffset = 0;
    int lineIndex = 0;
    int bufferPos = 0;
    int resourceLength = 0;
    int bufferFill = 0;
    int bufferBase = 0;
    int language = 0;
    int languageCount = 1;
    int lastLine;

    // --- Frame timer ---
    long frameDebt;
    long lastFrameTime;
    boolean redraw;
    Random random = new Random();
    short[] sineTable = new short[91];

    // --- Screen ---
    int width;
    int height;
    int centerX;
    int centerY;

    // --- Image store ---
    Image[] images = new Image[100];
    int imageCursor = 0;

    // --- Pseudo-3D ---
    int projX;
    int projY;
    int projMinX;
    int scaleX;
    int scaleY;
    int depthScale;
    int depthBase;
    int minDepth;
    int viewCenterX;
    int horizonY;

    // --- Drawing helpers ---
    int textAnchor = 0;
    int savedColor;
    boolean reusePalette = true;
    boolean pngGrayscale = false;

    // --- Sprites ---
    short[] spriteOffX = new short[50];
    short[] spriteOffY = new short[50];
    short[] spriteW = new short[50];
    short[] spriteH = new short[50];
    short[] imageFlags = new short[50];

    // --- Sprite and polygon drawing ---
    int edgeDy;
    int edgeSlope;
    int spareLong;
    int cosTableUnused;
    int spareIf;
    int spareFlag;
    int stripStep;
    int halfW, halfH;
    int tileW;
    int tileH;
    int padX, padY;
    int tileX;
    int tileY;
    int scaledW;
    int scaledH;
    int tileDrawX;
    int rowY;
    int tileDrawY;
    int srcW;
    int srcH;
    int tileStepX;
    int tileStepY;
    int modResult = 0;

    // --- Timer ---
    long nowMs;
    long elapsedMs;
    long waitMs;
    int peakMemory = 0;
    int memoryLimit = 512;

    // --- Projection and rasterisation ---
    int depth = 0;
    int scanY = 0;
    int edgeTo = 0;
    int edgeFrom = 0;
    int edgeX = 0;
    int pendingFrames = 0;
    int edgeStart = 0;
    int edgeEnd = 0;

    // --- Polygon fill ---
    int spanCount = 0;
    int spanMin = height;
    int spanMax = 0;
    int scanIndex = 0;
    int[] polyX = new int[10];
    int[] polyY = new int[10];
    int stripH = 0;
    int stripY = 0;

    // --- CRC32 ---
    private static long[] crcTable = new long[256];
    private boolean crcTableReady = false;

    // --- Sounds ---
    int maxSounds = 10;
    int[] soundPriorities = new int[maxSounds];
    int[] soundTimers = new int[maxSounds];
    Sound[] sounds = new Sound[maxSounds];
    int playingSound;
    int volume = 1;

    // --- Resource archive ---
    String archivePath;
    String[] archiveNames;
    int[] archiveSizes;
    int[] archiveOffsets;

    // --- RMS store ---
    RecordStore recordStore;

    // =========================================================
    // Start and setup
    // =========================================================

    void init(Graphics graphics, int width, int height) {
        this.graphics = graphics;
        setupScreen(width, height);
        resetFrame();
        initSineTable();
        openArchive("/resources.res");
    }

    void setupScreen(int sw, int sh) {
        width = sw;
        height = sh;
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (height == 146) {
            height = 160;
        }
        if (width <= this.width) {
            this.width = (short) width;
        }
        if (height <= this.height) {
            this.height = (short) height;
        }
        offsetX = width - this.width >> 1;
        offsetY = height - this.height >> 1;
        setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        random.setSeed(System.currentTimeMillis());
        centerX = this.width >> 1;
        centerY = this.height >> 1;
        scaleX = 5000;
        scaleY = 5000;
        depthScale = 20;
        depthBase = 10000;
        minDepth = depthBase >> 2;
        viewCenterX = -1 + centerX;
        horizonY = -5 + centerY;
        anchorTopLeft = Graphics.LEFT | Graphics.TOP;
        anchorTopCenter = Graphics.HCENTER | Graphics.TOP;
        anchorTopRight = Graphics.RIGHT | Graphics.TOP;
        anchorMidLeft = Graphics.LEFT | Graphics.VCENTER;
        anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
        anchorMidRight = Graphics.RIGHT | Graphics.VCENTER;
        anchorBottomLeft = Graphics.LEFT | Graphics.BOTTOM;
        anchorBottomCenter = Graphics.HCENTER | Graphics.BOTTOM;
        anchorBottomRight = Graphics.RIGHT | Graphics.BOTTOM;
        leftEdge = new int[this.height + 2];
        rightEdge = new int[this.height + 2];
    }

    void flushScreen() {
        canvas.repaint(offsetX, offsetY + topOffset, width, height - topOffset);
        canvas.serviceRepaints();
    }

    // =========================================================
    // Text and font
    // =========================================================

    void setFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
        graphics.setFont(font);
        lineHeight = getFontHeight();
        fontAscent = lineHeight >> 1;
    }

    void drawString(int mode, int x, int y, String text, int align) {
        if (align == 1) {
            textAnchor = Graphics.TOP | Graphics.LEFT;
        }
        if (align == 0) {
            textAnchor = Graphics.TOP | Graphics.HCENTER;
        }
        if (align == -1) {
            textAnchor = Graphics.TOP | Graphics.RIGHT;
        }
        if ((y < height) & (y > -lineHeight)) {
            if (mode == 1) {
                savedColor = this.graphics.getColor();
                this.graphics.setColor(0);
                this.graphics.drawString(text, x + 1, y - fontAscent + 1, textAnchor);
                this.graphics.setColor(savedColor);
            }
            this.graphics.drawString(text, x, y - fontAscent, textAnchor);
        }
    }

    // =========================================================
    // Colours and palette
    // =========================================================

    void setKartColor(int preset) {
        if (preset == 1) {
            setPaletteColor(28, 196, 255, 0);
        }
        if (preset == 2) {
            setPaletteColor(200, 20, 10, 0);
        }
        if (preset == 3) {
            setPaletteColor(20, 180, 20, 0);
        }
        if (preset == 4) {
            setPaletteColor(250, 200, 0, 0);
        }
        if (preset == 5) {
            setPaletteColor(150, 150, 150, 0);
        }
        if (preset == 6) {
            setPaletteColor(200, 100, 180, 0);
        }
    }

    void setPaletteColor(int red, int green, int blue, int mode) {
        if (mode == 0) {
            setPaletteEntry(6, red * 1 / 8, green * 1 / 8, blue * 1 / 8);
            setPaletteEntry(8, red * 2 / 7, green * 2 / 7, blue * 2 / 7);
            setPaletteEntry(9, red * 3 / 6, green * 3 / 6, blue * 3 / 6);
            setPaletteEntry(10, red * 4 / 5, green * 4 / 5, blue * 4 / 5);
            setPaletteEntry(11, red * 5 / 5, green * 5 / 5, blue * 5 / 5);
        } else {
            setPaletteEntry(4, red * 4 / 12, green * 4 / 12, blue * 4 / 12);
            setPaletteEntry(9, red * 5 / 12, green * 5 / 12, blue * 5 / 12);
            setPaletteEntry(10, red * 6 / 11, green * 6 / 11, blue * 6 / 11);
            setPaletteEntry(11, red * 7 / 11, green * 7 / 11, blue * 7 / 11);
            setPaletteEntry(12, red * 8 / 10, green * 8 / 10, blue * 8 / 10);
            setPaletteEntry(13, red * 9 / 10, green * 9 / 10, blue * 9 / 10);
            setPaletteEntry(14, red * 10 / 10, green * 10 / 10, blue * 10 / 10);
        }
    }

    void setPaletteEntry(int index, int red, int green, int blue) {
        palette[3 * index + 0] = (byte) red;
        palette[3 * index + 1] = (byte) green;
        palette[3 * index + 2] = (byte) blue;
    }

    void loadPalette(String name) {
        openResource(name);
        String line = readLine();
        line = readLine();
        int temp = 0;
        try {
            line = readLine();
            temp = Integer.parseInt(line);
            int i = 0;
            while (i < temp) {
                line = readLine();
                int red = Integer.parseInt(getField(line, 1, ' '));
                int green = Integer.parseInt(getField(line, 2, ' '));
                int blue = Integer.parseInt(getField(line, 3, ' '));
                palette[i * 3 + 0] = (byte) red;
                palette[i * 3 + 1] = (byte) green;
                palette[i * 3 + 2] = (byte) blue;
                i++;
            }
        } catch (NumberFormatException e) {
        }
        closeResource();
    }

    // =========================================================
    // Images
    // =========================================================

    void loadImage(int index, String name) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
        if (!paletteMode) {
            readArchiveEntry(name.toLowerCase() + ".png");
            images[index] = Image.createImage(readBuffer, 0, readBuffer.length);
            readBuffer = null;
        } else {
            images[index] = loadRecoloredImage(name.toLowerCase(), palette, reusePalette, pngGrayscale);
            readBuffer = null;
        }
    }

    int imageHeight(int index) {
        if (images[index] == null) {
            return 0;
        }
        return images[index].getHeight();
    }

    int imageWidth(int index) {
        if (images[index] == null) {
            return 0;
        }
        return images[index].getWidth();
    }

    void drawImage(int index, int x, int y, int anchor) {
        if (images[index] != null) {
            graphics.drawImage(images[index], x, y, anchor);
        }
    }

    // =========================================================
    // Sprites
    // =========================================================

    void loadFrames(int index, String name, int offset) {
        resourceStream = null;
        int size = resourceSize(name.toLowerCase() + ".stb");
        if (size == 0) {
            return;
        }
        readBuffer = null;
        System.gc();
        readBuffer = new byte[size];
        int count = size / 8;
        resourceStream = getClass().getResourceAsStream(name.toLowerCase() + ".stb");
        try {
            resourceStream.read(readBuffer);
            resourceStream.close();
            for (int s = 0; s < count; s++) {
                int hi0 = 0, hi1 = 0, hi2 = 0, hi3 = 0;
                int b0 = readBuffer[(s << 3) + 0]; if (b0 < 0) { b0 += 256; } hi0 += b0 << 8;
                int b1 = readBuffer[(s << 3) + 1]; if (b1 < 0) { b1 += 256; } int w0 = hi0 + b1;
                int b2 = readBuffer[(s << 3) + 2]; if (b2 < 0) { b2 += 256; } hi1 += b2 << 8;
                int b3 = readBuffer[(s << 3) + 3]; if (b3 < 0) { b3 += 256; } int w1 = hi1 + b3;
                int b4 = readBuffer[(s << 3) + 4]; if (b4 < 0) { b4 += 256; } hi2 += b4 << 8;
                int b5 = readBuffer[(s << 3) + 5]; if (b5 < 0) { b5 += 256; } int w2 = hi2 + b5;
                int b6 = readBuffer[(s << 3) + 6]; if (b6 < 0) { b6 += 256; } hi3 += b6 << 8;
                int b7 = readBuffer[(s << 3) + 7]; if (b7 < 0) { b7 += 256; } int w3 = hi3 + b7;
                spriteOffX[s + offset] = (short) w0;
                spriteOffY[s + offset] = (short) w1;
                spriteW[s + offset] = (short) w2;
                spriteH[s + offset] = (short) w3;
            }
            imageFlags[index] = (short) offset;
        } catch (IOException e) {
            resourceStream = null;
        }
    }

    void drawSprite(int index, int frame, int x, int y, int cols, int rows) {
        int spriteIndex = frame + imageFlags[index];
        int dx = x + (cols - 1) * (spriteW[spriteIndex] + 1 >> 1);
        int dy = y + (rows - 1) * (spriteH[spriteIndex] + 1 >> 1);
        if (dy > height) {
            return;
        }
        if (dx > width) {
            return;
        }
        graphics.clipRect(dx, dy, spriteW[spriteIndex], spriteH[spriteIndex]);
        graphics.drawImage(images[index], dx - spriteOffX[spriteIndex], dy - spriteOffY[spriteIndex], anchorTopLeft);
    }

    // Draws a sprite squeezed to the height from top to bottom, in 2x2 tiles
    void drawBillboard(int index, int frame, int x, int top, int bottom) {
        if ((top > height) | (bottom < 0)) {
            return;
        }
        int spriteIndex = frame + imageFlags[index];
        scaledH = bottom - top + 1;
        scaledW = spriteW[spriteIndex] * scaledH / spriteH[spriteIndex];
        srcW = spriteW[spriteIndex];
        if (srcW - scaledW < 6) {
            drawSprite(index, spriteIndex - imageFlags[index], x, top, 0, 1);
            return;
        }
        srcH = spriteH[spriteIndex];
        if (scaledW - srcW > 0) {
            scaledW = srcW;
        }
        if (scaledH - srcH > 0) {
            scaledH = srcH;
        }
        stripStep = 2;
        halfW = srcW >> 1;
        halfH = srcH >> 1;
        tileW = scaledW >> 1;
        tileH = scaledH >> 1;
        padX = halfW - tileW >> 1;
        padY = halfH - tileH >> 1;
        tileX = x - (scaledW >> 1);
        tileY = top;
        tileDrawX = tileX - spriteOffX[spriteIndex] - padX;
        tileDrawY = tileY - spriteOffY[spriteIndex] - padY;
        tileStepX = halfW - tileW;
        tileStepY = halfH - tileH;
        for (int col = 0; col < stripStep; col++) {
            tileY = top;
            rowY = tileDrawY;
            for (int row = 0; row < stripStep; row++) {
                graphics.setClip(tileX, tileY, tileW, tileH);
                graphics.drawImage(images[index], tileDrawX, rowY, anchorTopLeft);
                rowY -= tileStepY;
                tileY += tileH;
            }
            tileDrawX -= tileStepX;
            tileX += tileW;
        }
    }

    // =========================================================
    // Maths and trigonometry
    // =========================================================

    int cos(int angle) {
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }

        if (angle > 270) return sineTable[360 - angle];
        if (angle > 180) return -sineTable[angle - 180];
        if (angle > 90) return -sineTable[180 - angle];
        return sineTable[angle];
    }

    int sin(int angle) {
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }

        if (angle > 270) return -sineTable[angle - 270];
        if (angle > 180) return -sineTable[270 - angle];
        if (angle > 90) return sineTable[angle - 90];
        return sineTable[90 - angle];
    }

    int angleOf(int target, int other) {
        int base = sign(target - cos(0));

        for (int angle = 0; angle <= 180; angle++) {
            if (sign(target - cos(angle)) != base) {
                if (sign(other) == sign(sin(angle))) {
                    return angle;
                }
                return mod(-angle, 360);
            }
        }

        return -1;
    }

    int sqrt(long value) {
        if (value < 0) return 0;
        if (value < 3) return 1;

        long guess = value - 1;
        long root = guess;
        long prev = 0;

        while (root != prev) {
            prev = root;
            root = prev + guess / prev + 1 >> 1;
        }

        return (int) root;
    }

    void initSineTable() {
        sineTable[0] = 128;
        sineTable[22] = 117;
        sineTable[45] = 89;
        sineTable[68] = 47;
        sineTable[90] = 0;

        fillSine(0, 22);
        fillSine(22, 45);
        fillSine(45, 68);
        fillSine(68, 90);
    }

    void fillSine(int from, int to) {
        short startVal = sineTable[from];
        short endVal = sineTable[to];
        int span = to - from;
        for (int i = from + 1; i < to; i++) {
            sineTable[i] = (short) (startVal + (endVal - startVal) * (i - from) / span);
        }
    }

    int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    int mod(int value, int divisor) {
        modResult = value - value / divisor * divisor;
        if (modResult < 0) {
            modResult += divisor;
        }
        return modResult;
    }

    int sign(int value) {
        if (value > 0) return 1;
        if (value < 0) return -1;
        return 0;
    }

    int abs(int value) {
        if (value > 0) return value;
        return -value;
    }

    // =========================================================
    // Timer and FPS
    // =========================================================

    void resetFrame() {
        lastFrameTime = System.currentTimeMillis();
        frameDebt = 0;
        redraw = true;
    }

    void waitFrame(int frameMs) {
        nowMs = System.currentTimeMillis();
        elapsedMs = nowMs - lastFrameTime;

        frameDebt += frameMs - elapsedMs;
        fpsTimer = (int) (fpsTimer + elapsedMs);

        if (fpsTimer > 1000) {
            fpsTimer -= 1000;
            fps = frameCount;
            frameCount = 0;
        }

        if (frameDebt > 0) {
            waitMs = 0;
            if (redraw) {
                while (frameDebt - waitMs > frameMs) {
                    waitMs = System.currentTimeMillis() - nowMs;
                }
                frameDebt -= waitMs;
            }
            redraw = true;
        } else {
            redraw = false;
            if (frameDebt < -(frameMs << 3)) {
                redraw = true;
                frameDebt = 0;
            }
        }

        lastFrameTime = System.currentTimeMillis();
    }

    // =========================================================
    // Memory and debugging
    // =========================================================

    int totalMemoryKb() {
        return (int) Runtime.getRuntime().totalMemory() >> 10;
    }

    int freeMemoryKb() {
        return (int) Runtime.getRuntime().freeMemory() >> 10;
    }

    void flushSound() {
        System.gc();
        int freeKb = freeMemoryKb();
        int totalKb = totalMemoryKb();
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        if (totalKb - freeKb > peakMemory) {
            peakMemory = totalKb - freeKb;
        }

        if (peakMemory > memoryLimit) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }

        System.out.println("ShowMemoryFree U:" + (totalKb - freeKb)
                + " F:" + freeKb
                + " T:" + totalKb
                + ":" + " M:" + peakMemory + ":" + fps);
    }

    // =========================================================
    // Pseudo-3D and polygons
    // =========================================================

    void projectPoint(int x, int y, int z) {
        depth = z * depthScale + depthBase;
        if (depth < minDepth) {
            depth = minDepth;
        }
        projX = x * scaleX / depth + viewCenterX;
        projY = -(y * scaleY / depth) + horizonY;
    }

    int computeEdges(int yFrom, int yTo) {
        spanCount = yTo - yFrom + 1;
        spanMin = height;
        spanMax = 0;

        for (scanIndex = yFrom; scanIndex <= yTo; scanIndex++) {
            if (polyY[scanIndex] >= spanMax) {
                spanMax = polyY[scanIndex];
            }
            if (polyY[scanIndex] <= spanMin) {
                spanMin = polyY[scanIndex];
            }
        }

        if (spanMin > height) return -1;
        if (spanMax < 0) return -1;
        if (spanMax > height) spanMax = height;
        if (spanMin < 0) spanMin = 0;
        if (spanMax == spanMin) return -1;

        for (scanIndex = yFrom; scanIndex <= yTo; scanIndex++) {
            if (scanIndex < yTo) {
                edgeStart = scanIndex;
                edgeEnd = scanIndex + 1;
            } else {
                edgeStart = yTo;
                edgeEnd = yFrom;
            }

            edgeDy = polyY[edgeEnd] - polyY[edgeStart];

            if (edgeDy > 0) {
                edgeX = polyX[edgeStart] << 7;
                edgeSlope = (polyX[edgeEnd] - polyX[edgeStart] << 7) / edgeDy;
                edgeFrom = polyY[edgeStart];
                edgeTo = polyY[edgeEnd];

                if (edgeTo > height) edgeTo = height;
                if (edgeFrom < 0) {
                    edgeX += edgeSlope * -edgeFrom;
                    edgeFrom = 0;
                }

                if (edgeSlope > 0) {
                    for (scanY = edgeFrom; scanY <= edgeTo; scanY++) {
                        edgeX += edgeSlope;
                        rightEdge[scanY] = edgeX >> 7;
                    }
                } else {
                    for (scanY = edgeFrom; scanY <= edgeTo; scanY++) {
                        rightEdge[scanY] = edgeX >> 7;
                        edgeX += edgeSlope;
                    }
                }

                if (edgeTo > 0) rightEdge[edgeTo] = polyX[edgeEnd];

            } else if (edgeDy < 0) {
                edgeX = polyX[edgeEnd] << 7;
                edgeSlope = (polyX[edgeEnd] - polyX[edgeStart] << 7) / edgeDy;
                edgeFrom = polyY[edgeEnd];
                edgeTo = polyY[edgeStart];

                if (edgeTo > height) edgeTo = height;
                if (edgeFrom < 0) {
                    edgeX += edgeSlope * -edgeFrom;
                    edgeFrom = 0;
                }

                if (edgeSlope > 0) {
                    for (scanY = edgeFrom; scanY <= edgeTo; scanY++) {
                        leftEdge[scanY] = edgeX >> 7;
                        edgeX += edgeSlope;
                    }
                } else {
                    for (scanY = edgeFrom; scanY <= edgeTo; scanY++) {
                        edgeX += edgeSlope;
                        leftEdge[scanY] = edgeX >> 7;
                    }
                }

                if (edgeTo > 0) leftEdge[edgeTo] = polyX[edgeStart];

            } else if (scanY >= 0 && scanY <= height) {
                if (edgeSlope > 0) {
                    rightEdge[scanY] = polyX[edgeEnd];
                } else {
                    rightEdge[scanY] = polyX[edgeStart];
                }
            }
        }

        return 0;
    }

    void fillPolygon(int x, int yFrom, int yTo, int color) {
        if (computeEdges(yFrom, yTo) == -1) return;

        stripStep = (spanMax - spanMin >> 2) + 1;
        if (stripStep > 4) {
            stripStep = 4;
        }

        for (scanY = spanMin; scanY < spanMax; scanY += stripStep) {
            graphics.fillRect(leftEdge[scanY], scanY, rightEdge[scanY] - leftEdge[scanY], stripStep);
        }

        spanMin = scanY - stripStep;
        stripStep = 1;

        for (scanY = spanMin; scanY <= spanMax; scanY += stripStep) {
            graphics.fillRect(leftEdge[scanY], scanY, rightEdge[scanY] - leftEdge[scanY], stripStep);
        }
    }

    void drawTextureFlipped(int index, int yFrom, int yTo, int side) {
        if (computeEdges(yFrom, yTo) == -1) return;

        stripStep = spanMax - spanMin + 1;
        if (stripStep > 4) {
            stripStep = 4;
        }

        if (side > 0) {
            stripH = stripStep + stripStep;
            stripY = spanMin - stripStep;

            for (scanY = spanMin; scanY < spanMax; scanY += stripStep) {
                graphics.setClip(0, stripY, width, stripH);
                if (leftEdge[scanY] < 0) {
                    leftEdge[scanY] = 0;
                }
                graphics.drawImage(images[index], leftEdge[scanY], scanY, anchorMidLeft);
                stripY += stripStep;
            }

            spanMin = scanY - stripStep;
            stripStep = 1;
            stripH = stripStep + stripStep;
            stripY = spanMin - stripStep;

            for (scanY = spanMin; scanY <= spanMax; scanY += stripStep) {
                graphics.setClip(0, scanY, width, stripStep);
                if (leftEdge[scanY] < 0) {
                    leftEdge[scanY] = 0;
                }
                graphics.drawImage(images[index], leftEdge[scanY], scanY, anchorMidLeft);
                stripY += stripStep;
            }

        } else {
            stripH = stripStep + stripStep;
            stripY = spanMin - stripStep;

            for (scanY = spanMin; scanY < spanMax; scanY += stripStep) {
                graphics.setClip(0, stripY, width, stripH);
                if (rightEdge[scanY] > width) {
                    rightEdge[scanY] = width;
                }
                graphics.drawImage(images[index], rightEdge[scanY], scanY, anchorMidRight);
                stripY += stripStep;
            }

            spanMin = scanY - stripStep;
            stripStep = 1;
            stripH = stripStep + stripStep;
            stripY = spanMin - stripStep;

            for (scanY = spanMin; scanY < spanMax; scanY += stripStep) {
                graphics.setClip(0, stripY, width, stripH);
                if (rightEdge[scanY] > width) {
                    rightEdge[scanY] = width;
                }
                graphics.drawImage(images[index], rightEdge[scanY], scanY, anchorMidRight);
                stripY += stripStep;
            }
        }
    }

    void drawTexture(int index, int yFrom, int yTo) {
        if (computeEdges(yFrom, yTo) == -1) return;

        stripStep = spanMax - spanMin + 1;
        if (stripStep > 4) {
            stripStep = 4;
        }

        stripH = stripStep + stripStep;
        stripY = spanMin - stripStep;

        for (scanY = spanMin; scanY < spanMax; scanY += stripStep) {
            graphics.setClip(0, stripY, rightEdge[scanY], stripH);
            if (leftEdge[scanY] < 0) {
                leftEdge[scanY] = 0;
            }
            graphics.drawImage(images[index], leftEdge[scanY], scanY, anchorMidLeft);
            stripY += stripStep;
        }

        spanMin = scanY - stripStep;
        stripStep = 1;
        stripH = stripStep + stripStep;
        stripY = spanMin - stripStep;

        for (scanY = spanMin; scanY <= spanMax; scanY += stripStep) {
            graphics.setClip(0, stripY, rightEdge[scanY], stripH);
            if (leftEdge[scanY] < 0) {
                leftEdge[scanY] = 0;
            }
            graphics.drawImage(images[index], leftEdge[scanY], scanY, anchorMidLeft);
            stripY += stripStep;
        }
    }

    void drawPolygon(int color, int start, int end, int mode) {
        boolean allLeft = true;

        for (scanIndex = start; scanIndex <= end; scanIndex++) {
            allLeft &= polyX[scanIndex] < 0;
        }
        if (allLeft) return;

        boolean allRight = true;
        for (scanIndex = start; scanIndex <= end; scanIndex++) {
            allRight &= polyX[scanIndex] > width;
        }
        if (allRight) return;

        boolean allAbove = true;
        for (scanIndex = start; scanIndex <= end; scanIndex++) {
            allAbove &= polyY[scanIndex] < 0;
        }
        if (allAbove) return;

        boolean allBelow = true;
        for (scanIndex = start; scanIndex <= end; scanIndex++) {
            allBelow &= polyY[scanIndex] > height;
        }
        if (allBelow) return;

        for (int i = start; i < end; i++) {
            drawPrimitive(0, polyX[i], polyY[i], polyX[i + 1], polyY[i + 1]);
        }
        drawPrimitive(0, polyX[end], polyY[end], polyX[start], polyY[start]);
    }

    // =========================================================
    // Drawing primitives
    // =========================================================

    void drawRounded(int kind, int x, int y, int w, int h, int arcW, int arcH) {
        if (kind == 3) {
            graphics.drawRoundRect(x, y, w, h, arcW, arcH);
        } else if (kind == 4) {
            graphics.fillRoundRect(x, y, w, h, arcW, arcH);
        }
    }

    void drawPrimitive(int kind, int x1, int y1, int x2, int y2) {
        if (kind == 0) {
            graphics.drawLine(x1, y1, x2, y2);
        } else if (kind == 1) {
            graphics.drawRect(x1, y1, x2, y2);
        } else if (kind == 2) {
            graphics.fillRect(x1, y1, x2, y2);
        }
    }

	// =========================================================
    // Resources (flash)
    // =========================================================

	int resourceSize(String name) {
        int lastRead = -2;
        int total = 0;
        readBuffer = null;
        resourceStream = null;
        System.gc();
        readBuffer = new byte[bufferSize];
        resourceStream = getClass().getResourceAsStream(name.toLowerCase());
        if (resourceStream == null) return 0;
        try {
            while ((lastRead != -1) & (lastRead != 0)) {
                lastRead = resourceStream.read(readBuffer);
                if (lastRead != -1) total += lastRead;
            }
            resourceStream.close();
            return total;
        } catch (IOException e) {
            resourceStream = null;
            return 0;
        }
	}

	boolean resourceExists(String name) {
        readBuffer = null;
        resourceStream = null;
        System.gc();
        readBuffer = new byte[bufferSize];
        resourceStream = getClass().getResourceAsStream(name.toLowerCase());
        return resourceStream != null;
	}

	// =========================================================
    // CRC32
    // =========================================================

    private void initCrcTable() {
        for (int i = 0; i < 256; i++) {
            long c = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320L ^ (c >> 1);
                } else {
                    c >>= 1;
                }
            }
            crcTable[i] = c;
        }
        crcTableReady = true;
    }

    private long crcUpdate(long crc, byte[] data, int from, int to) {
        long value = crc;
        if (!crcTableReady) initCrcTable();
        for (int i = from; i < to; i++) {
            value = crcTable[(int) ((value ^ data[i]) & 0xFF)] ^ (value >> 8);
        }
        return value;
    }

    private long crc32(byte[] data, int from, int to) {
        return crcUpdate(0xFFFFFFFFL, data, from, to) ^ 0xFFFFFFFFL;
    }

    // =========================================================
    // PNG recolouring
    // =========================================================

    Image loadRecoloredImage(String name, byte[] colors, boolean fromArchive, boolean savePalette) {
        if (fromArchive) {
            readArchiveEntry(name + ".png");
        }
        int markers = 0;
        int entryCount = 0;
        int pos;
        // Find the PLTE chunk; the chunk length before it gives the number of colours
        for (pos = 0; pos < readBuffer.length && markers < 4; pos++) {
            if (pos > 1) {
                entryCount = ((readBuffer[pos - 1] & 0xFF) + ((readBuffer[pos - 2] & 0xFF) << 8)) / 3;
            }
            if (readBuffer[pos] == 'P') {
                markers = 1;
                if (readBuffer[pos + 1] == 'L') {
                    markers++;
                    if (readBuffer[pos + 2] == 'T') {
                        markers++;
                        if (readBuffer[pos + 3] == 'E') {
                            markers++;
                            pos += 3;
                        }
                    }
                }
            }
        }
        int dataStart = pos;
        for (int colorIndex = 0; colorIndex < colors.length && colorIndex / 3 < entryCount; colorIndex += 3) {
            if (savePalette) {
                savedPalette[colorIndex + 0] = readBuffer[pos];
            }
            readBuffer[pos] = colors[colorIndex + 0];
            pos++;
            if (savePalette) {
                savedPalette[colorIndex + 1] = readBuffer[pos];
            }
            readBuffer[pos] = colors[colorIndex + 1];
            pos++;
            if (savePalette) {
                savedPalette[colorIndex + 2] = readBuffer[pos];
            }
            readBuffer[pos] = colors[colorIndex + 2];
            pos++;
        }
        long crc = crc32(readBuffer, dataStart - 4, dataStart + entryCount * 3);
        int crcPos = dataStart + entryCount * 3;
        readBuffer[crcPos + 0] = (byte) ((crc & 0xFF000000L) >> 24);
        readBuffer[crcPos + 1] = (byte) ((crc & 0xFF0000L) >> 16);
        readBuffer[crcPos + 2] = (byte) ((crc & 0xFF00L) >> 8);
        readBuffer[crcPos + 3] = (byte) (crc & 0xFFL);
        if (savePalette) return null;
        try {
            return Image.createImage(readBuffer, 0, readBuffer.length);
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================
    // Reading text
    // =========================================================

    boolean openResource(String name) {
        endOfText = false;
        textOffset = 0;
        lineIndex = 0;
        bufferFill = 0;
        bufferPos = 0;
        bufferBase = 0;
        resourceStream = null;
        resourceLength = resourceSize(name.toLowerCase());
        if (resourceLength == 0) return false;
        resourceStream = getClass().getResourceAsStream(name.toLowerCase());
        if (resourceStream == null) return false;
        readBuffer = null;
        readBuffer = new byte[bufferSize];
        if (resourceStream == null) return false;
        return true;
    }

    void closeResource() {
        try {
            resourceStream.close();
            endOfText = false;
        } catch (IOException e) {
        }
        endOfText = false;
        readBuffer = null;
        textOffset = 0;
        lineIndex = 0;
        bufferPos = 0;
        bufferFill = 0;
        bufferBase = 0;
        System.gc();
    }

    int readByte() {
        int lastRead = 0;
        bufferPos++;
        if (bufferPos > bufferFill) {
            try {
                lastRead = resourceStream.read(readBuffer);
                if ((lastRead == -1) | (lastRead == 0)) return -1;
            } catch (Exception e) {
                return 0;
            }
            bufferFill += lastRead;
            bufferBase += bufferSize;
        }
        return readBuffer[bufferPos - bufferBase + bufferSize - 1];
    }

    String loadText(String name, int lineNo, int field, String[] lines, int startIndex, int maxWidth) {
        int lineCount = startIndex;
        openResource(name);
        while (!endOfText) {
            String rawLine = readLine();
            if (!endOfText) {
                String rest = rawLine;
                while (textWidth(rest) > maxWidth) {
                    lines[lineCount] = wordBreak(rest, maxWidth);
                    rest = rest.substring(lines[lineCount].length(), rest.length());
                    lineCount++;
                }
                lines[lineCount] = rest;
                if (lineNo == lineCount) {
                    closeResource();
                    lastLine = lineCount;
                    return getField(lines[lineCount], field, '#');
                }
                lineCount++;
            }
        }
        closeResource();
        lastLine = lineCount;
        return "";
    }

    String readLine() {
        byte[] line = new byte[512];
        int length = 0;
        char c = '\u0000';
        int lastValue = -2;
        while (c != '\n' && c != '\r' && lastValue != -1 && lastValue != 0) {
            lastValue = readByte();
            if ((lastValue == -1 & length == 0) | (lastValue == 0)) endOfText = true;
            c = (char) (byte) lastValue;
            if (c != '\n' && c != '\r' && lastValue != -1 && lastValue != 0) {
                line[length] = (byte) lastValue;
                length++;
            }
        }
        readByte();
        return new String(line, 0, length);
    }

    String getField(String text, int index, char separator) {
        int fieldStart = 0;
        int fieldCount = 0;
        if (index == -1) return text;
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == separator) | (i == text.length() - 1)) {
                if (index == ++fieldCount) {
                    if (i == text.length() - 1) {
                        return text.substring(fieldStart, i + 1);
                    }
                    return text.substring(fieldStart, i);
                }
                fieldStart = i + 1;
            }
        }
        return "";
    }

    String wordBreak(String text, int maxWidth) {
        int lastBreak = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == ' ') | (text.charAt(i) == '.')
                    | (i == text.length() - 1)) {
                if (textWidth(text.substring(0, i)) > maxWidth) {
                    return text.substring(0, lastBreak + 1);
                }
                lastBreak = i;
            }
        }
        return text;
    }

    int textWidth(String text) {
        return font.stringWidth(text);
    }

    int getFontHeight() {
        return font.getHeight();
    }

    // =========================================================
    // Clip stack
    // =========================================================

    void saveClip() {
        clipX[clipDepth] = graphics.getClipX();
        clipY[clipDepth] = graphics.getClipY();
        clipW[clipDepth] = graphics.getClipWidth();
        clipH[clipDepth] = graphics.getClipHeight();
        clipDepth++;
        if (clipDepth > clipStackSize) {
            clipDepth = clipStackSize;
        }
    }

    void restoreClip() {
        clipDepth--;
        if (clipDepth < 0) {
            clipDepth = 0;
        }
        graphics.setClip(clipX[clipDepth], clipY[clipDepth], clipW[clipDepth], clipH[clipDepth]);
    }

    // =========================================================
    // Colour and RNG
    // =========================================================

    int rgb(int red, int green, int blue) {
        return blue + (green << 8) + (red << 8 << 8);
    }

    void unpackRgb(int rgb) {
        colorRed = rgb >> 8 >> 8;
        int rest = rgb - (colorRed << 8 << 8);
        colorGreen = rest >> 8;
        colorBlue = rest - (colorGreen << 8);
    }

    int signLong(long value) {
        if (value < 0) return -1;
        if (value > 0) return 1;
        return 0;
    }

    int randomInt(int limit) {
        long max = Integer.MAX_VALUE;
        long sample = random.nextInt();
        if (sample < 0) {
            sample = -sample;
        }
        return (int) (limit * sample / max);
    }

    // =========================================================
    // Sounds
    // =========================================================

    void releaseSound(int index) {
        if (sounds[index] != null) {
            stopSound(index);
            sounds[index].release();
            sounds[index] = null;
        }
    }

    void loadSound(int index, String name, int type) {
        resourceStream = null;
        readBuffer = null;
        readBuffer = new byte[resourceSize(name.toLowerCase())];
        try {
            resourceStream = getClass().getResourceAsStream(name.toLowerCase());
            resourceStream.read(readBuffer);
            resourceStream.close();
            soundPriorities[index] = index;
            sounds[index] = new Sound(readBuffer, type);
        } catch (IOException e) {
        }
    }

    boolean isPlaying(int index) {
        if (sounds[index] != null) {
            return sounds[index].getState() == Sound.SOUND_PLAYING & index == playingSound;
        }
        return false;
    }

    void stopSound(int index) {
        if (sounds[index] != null) {
            if (isPlaying(index)) {
                playingSound = 0;
            }
            sounds[index].stop();
        }
    }

    void playSound(int index, int mode, int option, int loopCount) {
        if (sounds[index] == null) {
            return;
        }
        if (volume == 0) {
            stopSound(index);
            return;
        }
        if (playingSound > 0 && playingSound != index
                && sounds[playingSound].getState() == Sound.SOUND_PLAYING) {
            if (soundPriorities[playingSound] > soundPriorities[index]) {
                return;
            }
            sounds[playingSound].stop();
            playingSound = 0;
        }
        try {
            if (sounds[index] != null && sounds[index].getState() == Sound.SOUND_PLAYING) {
                sounds[index].stop();
            }
            sounds[index].play(loopCount);
            playingSound = index;
        } catch (Exception e) {
        }
    }

    // =========================================================
    // RMS store
    // =========================================================

    void writeSetting(String name, int value) {
        deleteStore(name);
        openStore(name);
        addRecord(Integer.toString(value));
        closeStore();
    }

    void saveKeys() {
        deleteStore("Keys");
        openStore("Keys");
        addRecord(Integer.toString(keyAccelerate + 256));
        addRecord(Integer.toString(keyBrake + 256));
        addRecord(Integer.toString(keyLeft + 256));
        addRecord(Integer.toString(keyRight + 256));
        addRecord(Integer.toString(keyAction + 256));
        closeStore();
    }

    int readSetting(String name, int defaultValue) {
        openStore(name);
        if (getRecordText(1) == "null") {
            closeStore();
            return defaultValue;
        }
        int parsed = Integer.parseInt(getRecordText(1));
        closeStore();
        return parsed;
    }

    void loadKeys() {
        keyAccelerate = -1;
        keyBrake = -2;
        keyLeft = -3;
        keyRight = -4;
        keyAction = Canvas.KEY_NUM5;
        openStore("Keys");
        keyNames[1] = canvas.getKeyName(keyAccelerate);
        keyNames[2] = canvas.getKeyName(keyBrake);
        keyNames[3] = canvas.getKeyName(keyLeft);
        keyNames[4] = canvas.getKeyName(keyRight);
        keyNames[5] = canvas.getKeyName(keyAction);
        if (getRecordText(1) == "null") {
            closeStore();
            return;
        }
        int code = 0;
        try {
            code = Integer.parseInt(getRecordText(1)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) keyAccelerate = code;
        try {
            code = Integer.parseInt(getRecordText(2)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) keyBrake = code;
        try {
            code = Integer.parseInt(getRecordText(3)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) keyLeft = code;
        try {
            code = Integer.parseInt(getRecordText(4)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) keyRight = code;
        try {
            code = Integer.parseInt(getRecordText(5)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) keyAction = code;
        closeStore();
        keyNames[1] = canvas.getKeyName(keyAccelerate);
        keyNames[2] = canvas.getKeyName(keyBrake);
        keyNames[3] = canvas.getKeyName(keyLeft);
        keyNames[4] = canvas.getKeyName(keyRight);
        keyNames[5] = canvas.getKeyName(keyAction);
    }

    // =========================================================
    // Resource archive
    // =========================================================

    void openArchive(String path) {
        byte[] header = new byte[32];
        this.archivePath = path;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(archivePath));
        if (stream == null) return;
        try {
            stream.skipBytes(32);
            int count = stream.readInt() / 40;
            stream.close();
            archiveNames = new String[count];
            archiveOffsets = new int[count];
            archiveSizes = new int[count];
            stream = new DataInputStream(getClass().getResourceAsStream(archivePath));
            for (int n = 0; n < count; n++) {
                int filled = 0;
                int read;
                for (int want = 32; (read = stream.read(header, filled, want)) != want; want -= read) {
                    filled += read;
                }
                int nameLength = 32;
                for (int k = header.length - 1; k >= 0; k--) {
                    if (header[k] == ' ') {
                        nameLength = k;
                    } else {
                        k = -1;
                    }
                }
                archiveNames[n] = new String(header, 0, nameLength);
                archiveOffsets[n] = stream.readInt();
                archiveSizes[n] = stream.readInt();
            }
            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e1) {
            }
        }
    }

    byte[] readArchiveEntry(String name) {
        int index = -1;
        int slash = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '/') slash = i + 1;
        }
        String baseName = name.substring(slash);
        for (int i = 0; i < archiveNames.length; i++) {
            if (archiveNames[i].equals(baseName)) index = i;
        }
        if (index < 0) return null;
        readBuffer = new byte[archiveSizes[index]];
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(archivePath));
        int pos = 0;
        int length = readBuffer.length;
        try {
            stream.skipBytes(archiveOffsets[index]);
            int read;
            while ((read = stream.read(readBuffer, pos, length)) != length) {
                length -= read;
                pos += read;
            }
            stream.close();
        } catch (Exception e) {
            try {
                stream.close();
            } catch (Exception e1) {
            }
        }
        return readBuffer;
    }

    // =========================================================
    // RecordStore
    // =========================================================

    void openStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    void addRecord(String text) {
        byte[] bytes = text.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    boolean updateRecord(String text, int id) {
        byte[] bytes = text.getBytes();
        try {
            recordStore.setRecord(id, bytes, 0, bytes.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    String getRecordText(int id) {
        int index = 0;
        String text = "";
        try {
            byte[] record = recordStore.getRecord(id);
            for (index = 0; index < record.length; index++) {
                text += (char) record[index];
            }
            return text;
        } catch (Exception e) {
            return "null";
        }
    }

    int deleteRecord(int id) {
        try {
            recordStore.deleteRecord(id);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
