/*
 * Runs the menus, garage and races of a kart game one frame at a time: each screen method calls
 * its init while canvas.stateInit is 0, draws when eng.redraw is set, reads keys, waits out the
 * frame, and hands over by setting canvas.state, transition and stateInit. A race generates a
 * closed 100-segment track from a seed and copies nine segments around the followed kart or the
 * camera into the road mesh. It steers karts kept in parallel arrays indexed 1 to 6, with index 0
 * for the camera, and projects meshes through shared scratch fields that callers read straight
 * after each call.
 */
package AlnoNo;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class RaceGame
{
    /**
     * 0 while a screen is running. 1 asks the screen to leave once its sparkle has played out, and
     * the in-race pause also uses 2 to mean quit the race.
     */
    short screenDone = 0;
    /**
     * Set by the main menu after a long idle. The race then drives every kart itself, uses the
     * trackside camera and shows caption lines instead of the HUD.
     */
    boolean demoMode = false;
    /**
     * True when the pause screen was opened with the pound key during a race, which adds the quit
     * option; endRace skips cup progress while it is set.
     */
    boolean inRacePause = false;
    /**
     * Upper bounds passed to randomInt when buildTrack picks bank heights every ten segments, and
     * the result is scaled by 100. loadScenery sets both, so it must run before the track is
     * built.
     */
    int leftBankRange;
    int rightBankRange;
    /**
     * Counts down once per race frame in updateSounds; a new skid sound may only start after it
     * drops below zero.
     */
    int skidTimer;
    int demoTextTimer;
    Graphics screen;
    GameCanvas canvas;
    GameEngine eng;
    /**
     * Races already finished in the current cup, counted from 0. It raises upgrade prices and, in
     * the nine-race cup, picks the track and raises AI speed.
     */
    int raceIndex;
    int trackNumber;
    /**
     * Speed added to an AI kart each frame while it is below its top speed. setupCup sets it per
     * race, and a preview lap forces it to 20.
     */
    int aiBoost;
    /**
     * Races in the chosen cup, 1, 3 or 9, set in the mode menu; setupCup and the money reset
     * branch on it.
     */
    int raceCount;
    /**
     * Level from 1 to 6, read from and written to the Level setting and added to aiBoost.
     */
    int difficulty = 1;
    int highlightColor;
    int textColor;
    int panelColor;
    int roadColor;
    /**
     * Index 0 is unused. initLanguageMenu reallocates both with one slot per language file found.
     */
    int languageIds[] = new int[4];
    String languageNames[] = new String[4];
    /**
     * Screen-space edge vectors of the face being drawn, used by the back-face cross product in
     * drawMesh.
     */
    int edgeX1;
    int edgeY1;
    int edgeX2;
    int edgeY2;
    /**
     * Twelve mesh slots: 0 camera, 1 road, 2 garage stage, and 3 + kart for the kart billboards,
     * so karts 1 to 6 use slots 4 to 9.
     */
    Mesh meshes[];
    String texts[];
    int camOffsetX;
    int camOffsetY;
    int camOffsetZ;
    int skyColor;
    /**
     * Karts are numbered 1 to kartSlots - 1, six in all. Kart loops run while the index is below
     * kartSlots, and per-kart arrays hold kartSlots + 1 entries with index 0 used for the camera.
     */
    int kartSlots = 7;
    /**
     * Kart the camera follows; in the chase and orbit views the road window is rebuilt around it.
     */
    int focusKart;
    int shownPosition;
    int currentPosition;
    int lapCount;
    boolean allFinished;
    boolean previewMode;
    int resultTimer;
    int countdown;
    int standingsPage;
    int previousStandingsPage;
    int playerKart;
    boolean raceStarted = false;
    int cameraDistance;
    /**
     * Indexed by finishing place and holding a kart number. initRace clears places 1 to 6 to 0,
     * and initResults fills in kart order if place 1 is still 0.
     */
    short kartAtPosition[] = new short[kartSlots + 1];
    /**
     * AI karts only accelerate while below this value; finishing drops it to 150.
     */
    short topSpeed[] = new short[kartSlots + 1];
    short finishPosition[] = new short[kartSlots + 1];
    short racePosition[] = new short[kartSlots + 1];
    /**
     * Starts at 0 and becomes 1 on the first crossing of the line, because the grid sits ten
     * segments before the end of the track.
     */
    short lapsDone[] = new short[kartSlots + 1];
    short previousSpeed[] = new short[kartSlots + 1];
    short speed[] = new short[kartSlots + 1];
    short steering[] = new short[kartSlots + 1];
    /**
     * 0 sends steerKart down the keyboard path and 1 down the AI path. Finishing sets it to 1, and
     * in a demo it stays 1 for every kart.
     */
    short autoDrive[] = new short[kartSlots + 1];
    short meshIndex[] = new short[kartSlots + 1];
    /**
     * Image slot for the kart billboard: 9 + kart when each kart has its own picture, or 10 when
     * all share the player's picture.
     */
    short spriteImage[] = new short[kartSlots + 1];
    short totalPoints[] = new short[kartSlots + 1];
    short money[] = new short[kartSlots + 1];
    short upgrades[][] = new short[kartSlots + 1][4];
    boolean finished[] = new boolean[kartSlots + 1];
    /**
     * Grows by 2 each time computePosition is asked about a finished kart; drawHud shows the
     * standings once it is above 0.
     */
    int finishTimer[] = new int[kartSlots + 1];
    boolean wasVisible[] = new boolean[kartSlots + 1];
    boolean visible[] = new boolean[kartSlots + 1];
    /**
     * Heading at three rates. headingFine is heading times 16, heading is in quarter degrees (1440
     * per turn, so yaw is heading >> 2), and smoothHeading lags heading as the direction of
     * travel.
     */
    int headingFine[] = new int[kartSlots + 1];
    int heading[] = new int[kartSlots + 1];
    int smoothHeading[] = new int[kartSlots + 1];
    int pitch[] = new int[kartSlots + 1];
    int yaw[] = new int[kartSlots + 1];
    /**
     * Half the height difference between a segment and the one four further on in the facing
     * direction; followCamera writes it for the camera entry.
     */
    short slope[] = new short[kartSlots + 1];
    /**
     * Small vertical jitter set while a kart runs along a road edge. It is subtracted from posY on
     * the ground and added to the camera height.
     */
    short bounce[] = new short[kartSlots + 1];
    /**
     * Downward speed while airborne. updateGround adds 1000 per call while the kart falls and
     * reverses it at one eighth on landing.
     */
    short fallSpeed[] = new short[kartSlots + 1];
    short groundHeight[] = new short[kartSlots + 1];
    short smoothGround[] = new short[kartSlots + 1];
    short direction[] = new short[kartSlots + 1];
    /**
     * Times in milliseconds from eng.nowMs; 999999 marks no time yet, which formatTime prints as
     * dashes.
     */
    long lapStart[] = new long[kartSlots + 1];
    long lapTime[] = new long[kartSlots + 1];
    int bestLap[] = new int[kartSlots + 1];
    int bestLapAll;
    int bestLapKart;
    /**
     * World position used for drawing and collisions: the origin of the kart's window slot plus
     * its posX and posZ.
     */
    int worldX[] = new int[kartSlots + 1];
    int worldY[] = new int[kartSlots + 1];
    int worldZ[] = new int[kartSlots + 1];
    /**
     * Offsets across and along the current segment as computed by computeTrackOffsets, in the
     * scale of the product with trackCos and trackSin; updateKart tests them against the road edge
     * and segment end limits.
     */
    int lateralOffset[] = new int[kartSlots + 1];
    int sideSpeed[] = new int[kartSlots + 1];
    int forwardOffset[] = new int[kartSlots + 1];
    /**
     * Position relative to the origin of the kart's own segment, so it stays valid whenever
     * advanceSegment rebuilds the road window elsewhere.
     */
    int posX[] = new int[kartSlots + 1];
    int posY[] = new int[kartSlots + 1];
    int posZ[] = new int[kartSlots + 1];
    /**
     * Track segment from 0 to segmentCount - 1; slot holds the road window index that segment was
     * last copied to.
     */
    short segment[] = new short[kartSlots + 1];
    short slot[] = new short[kartSlots + 1];
    /**
     * Kart yaw plus its segment angle, mod 360. Values strictly between 90 and 270 mean the kart
     * faces against the track direction.
     */
    int relativeAngle[] = new int[kartSlots + 1];
    /**
     * Unwrapped segment range of the road window from the last rebuild; visibleStart and
     * visibleEnd hold the same range wrapped into 0 to 99.
     */
    int windowEnd;
    int windowStart;
    int drawCount;
    /**
     * Up to twelve meshes queued for the current frame, with their depth keys; the first drawCount
     * entries are valid.
     */
    short drawList[] = new short[12];
    short drawDepth[] = new short[12];
    /**
     * True when the camera looks more than 45 degrees away from the track direction; drawMesh
     * picks the bank texture flip from it.
     */
    boolean facingSideways;
    /**
     * View-space depth limits used by projectMesh and queueMesh; each screen sets its own values.
     */
    int nearClip;
    int farClip;
    String soundExtension = "";
    int soundType = 0;
    int skyScroll;
    int skyY;
    int bannerX;
    int bannerY;
    int selectorX;
    int selectorY;
    int cursorX;
    int cursorY;
    int pitchTarget;
    int cameraPitch;
    int cameraMode;
    int orbitRadius;
    int demoTimer;
    int menuIdle;
    int trackAngle;
    int localX;
    int localZ;
    boolean wrapBackward;
    boolean wrapForward;
    int roadTop;
    /**
     * The road window spans nine segments. Each segment has six vertex slots and eight face slots,
     * and the road leaves vertex 0 and face 0 of each unused.
     */
    int windowSize = 9;
    int segmentCount = 100;
    int facesPerSegment = 8;
    int verticesPerSegment = 6;
    /**
     * Slot that holds the followed segment. buildTrack and initRace set it to windowSize >> 1,
     * which is 4.
     */
    int windowCenter = 0;
    int windowSegment;
    int windowHigh;
    int windowLow;
    int cameraMesh = 0;
    int roadMesh = 1;
    int stageMesh = 2;
    int roadStyle;
    int roadVariant;
    int vertexCursor;
    int lapFlash;
    int hudFlash;
    int hudBlink;
    int hudPulse;
    int roadNoise;
    /**
     * Per window slot: heading angle, origin of the segment start, and the segment length used to
     * chain the origins.
     */
    short windowAngle[] = new short[windowSize + 1];
    short windowX[] = new short[windowSize + 1];
    short windowY[] = new short[windowSize + 1];
    short windowZ[] = new short[windowSize + 1];
    short segmentLength[] = new short[windowSize + 1];
    /**
     * Per track segment, filled by buildTrack; segmentSlot records which window slot the segment
     * occupied at the last rebuild.
     */
    short segmentLeft[] = new short[segmentCount];
    short segmentHeight[] = new short[segmentCount];
    short segmentRight[] = new short[segmentCount];
    short segmentSlot[] = new short[segmentCount];
    short segmentAngle[] = new short[segmentCount];
    /**
     * Segment vertex templates relative to the segment start, already rotated to the angle of the
     * segment before.
     */
    short roadVertexX[][] = new short[segmentCount][verticesPerSegment];
    short roadVertexY[][] = new short[segmentCount][verticesPerSegment];
    short roadVertexZ[][] = new short[segmentCount][verticesPerSegment];
    /**
     * Segment face templates. Vertex numbers below verticesPerSegment refer to this segment and
     * those above to the next one, once advanceSegment adds the slot base.
     */
    short faceVertexA[][] = new short[segmentCount][facesPerSegment];
    short faceVertexB[][] = new short[segmentCount][facesPerSegment];
    short faceVertexC[][] = new short[segmentCount][facesPerSegment];
    short faceVertexD[][] = new short[segmentCount][facesPerSegment];
    short faceType[][] = new short[segmentCount][facesPerSegment];
    int faceColor[][] = new int[segmentCount][facesPerSegment];
    int faceFrame[][] = new int[segmentCount][facesPerSegment];
    int clipRight;
    int clipBottom;
    int clipLeft;
    int clipTop;
    int windowIndex;
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int panelStep;
    int trackSin;
    int trackCos;
    int faceIndex;
    int faceEnd;
    int pointIndex;
    int faceCounter;
    int spriteScale;
    boolean isSprite;
    int deltaX;
    int deltaY;
    int deltaZ;
    int spanX;
    int spanY;
    int spanZ;
    int vertex;
    int lightX;
    int lightZ;
    int camCos;
    int camSin;
    int sunCos;
    int sunSin;
    int faceSlot;
    int vertexSlot;
    int faceNumber;
    int vertexNumber;
    int savedVolume;
    /**
     * Entries 1 to menuCount are used; index 0 is not.
     */
    String menuItems[] = new String[6];
    boolean menuEnabled[] = new boolean[6];
    int menuCount;
    int menuSelection;
    int menuChoice;
    String textFile;
    int visibleStart;
    int visibleEnd;
    int splashTimer = 0;
    int splashFade = 0;
    int newTrack = 0;
    int rotatedX = 0;
    int rotatedY = 0;
    int rotatedZ = 0;
    int heightSegment = 0;
    int sampleSegment = 0;
    int shakeX = 0;
    int shakeY = 0;
    int shakeTimer = 0;
    String textLines[];
    int firstLine;
    int visibleLines;
    int scrollPixel;
    int slideOffset;
    int wheelSpeed = 0;
    int wheelRadius = 0;
    int targetWheelAngle = 0;
    int wheelAngle = 0;
    int entryWheelAngle = 0;
    int dividerY = 0;
    int wobbleX = 0;
    int wobbleY = 0;
    int wobblePhase = 0;
    /**
     * Current rotation of the menu ring in degrees. menu eases it towards targetRotation and
     * shifts it by a full turn when the selection wraps.
     */
    int menuRotation;
    int glowAngle;
    int rotationStep = 0;
    int itemX = 0;
    int itemY = 0;
    int selectedX = 0;
    int selectedY = 0;
    int entryAngle;
    int angleStep;
    int targetRotation;
    String statusText = "";
    long minutes;
    long seconds;
    long hundredths;
    String minutesText;
    String secondsText;
    String hundredthsText;
    String timeText;
    int curveDirection = 0;
    int curveEnd;
    int curveStart;
    int raceTick = 0;
    int cameraAngleSmooth = 0;
    int cameraAngle = 0;
    int cameraAngleTarget = 0;
    int selection = 0;
    int sparkleX = 0;
    int sparkleY = 0;
    int sparkleWidth = 0;
    int sparkleHeight = 0;
    int sparkleTimer = 0;
    int drawX;
    int drawY;
    int sparkleSize;
    int shade;
    int extraKart;
    int price = 0;
    int arrowTargetX;
    int arrowTargetY;
    int arrowX;
    int arrowY;
    int upgradeLevel = 0;
    int fadeLevel = 0;
    int controlRow = 0;
    boolean awaitingKey = false;
    int zoomShift;
    int loadTimer = 0;
    int cupFrame;
    int resultsPage;
    int depthLimit = 0;
    int rowStart = 0;
    short swapValue = 0;
    int sortOuter = 0;
    int sortInner = 0;
    int steerError;
    int aiBonus;
    /**
     * 1 when the player drives kart 1, otherwise 0; it adds to every AI kart's speed gain per
     * frame.
     */
    int playerHandicap;
    int firstDrawn;
    int drawPointer;
    int kartA = 0;
    int kartB = 0;
    int swapSpeed = 0;
    int gap = 0;
    /**
     * Set when the top HUD band must be repainted; drawHud clears it after repainting.
     */
    boolean hudDirty = true;
    int flashTimer = 0;
    int flashCount = 0;
    int blinkTimer = 0;
    int blinkCount = 0;
    long lastTick = 0L;
    int arrowCount;
    int previousArrowCount;
    int slideX = 0;
    int lineX = 0;
    int lineY = 0;
    int slideHeight = 0;
    String leftText = "";
    String rightText = "";
    int textIndex = 0;
    int minOffset = 0;
    int maxOffset = 0;
    int hudHeight = 0;
    int turnDelta = 0;
    /**
     * Term in the divider that sets how fast the player's direction of travel follows the heading;
     * initRace derives it from upgrades 1 and 3.
     */
    int grip;
    int diffX;
    int diffY;
    int diffZ;

    /**
     * Straight-line distance in the x-z plane. eng.sqrt receives dx*dx + dz*dz, which stays within
     * int only while each difference is below about 46340.
     */
    int distance(int x1, int z1, int x2, int z2)
    {
        int dx = x1 - x2;
        int dz = z1 - z2;
        return eng.sqrt(dx * dx + dz * dz);
    }

    // Converts the local track coordinates into offsets across and along the current segment.
    void computeTrackOffsets(int kart)
    {
        // Rotates the local offset by the segment angle in trackCos and trackSin without dividing
        // the product back down, so both offsets keep that scale. Callers must first set trackCos
        // and trackSin for the kart's segment, as updateKart and resetKart do.
        lateralOffset[kart] = localX * trackCos + localZ * trackSin;
        forwardOffset[kart] = localZ * trackCos - localX * trackSin;
    }

    /**
     * Tests the kart's segment against the window from the last rebuild, with both ends excluded.
     * When the window wraps past segment 0 the start is larger than the end, so a segment counts
     * if it lies above the start or below the end: with visibleStart 97 and visibleEnd 3, segments
     * 98 and 1 pass and 50 fails.
     */
    boolean isInWindow(int kart)
    {
        if(visibleStart < visibleEnd)
        {
            if(segment[kart] < visibleEnd && segment[kart] > visibleStart)
            {
                return true;
            }
        }
        else if(segment[kart] > visibleStart | segment[kart] < visibleEnd)
        {
            return true;
        }
        return false;
    }

    /**
     * Copies every vertex's local coordinates straight into its view coordinates, with no camera
     * transform.
     */
    void resetView(int index)
    {
        for(int v = 0; v < meshes[index].vertexCount; v++)
        {
            meshes[index].viewX[v] = meshes[index].localX[v];
            meshes[index].viewY[v] = meshes[index].localY[v];
            meshes[index].viewZ[v] = meshes[index].localZ[v];
        }
    }

    /**
     * Loads the splash logo into image slot 2 and zeroes the counters that splash uses for its
     * shine and fade.
     */
    void initSplash()
    {
        eng.loadImage(2, "/pics/acc/microforum");
        eng.resetFrame();
        newTrack = 0;
        splashFade = 0;
        splashTimer = 0;
        sparkleTimer = 0;
    }

    /**
     * splashTimer rises by 2 per 100 ms frame. From 12 the shine and caption are drawn, and past
     * 60, about 31 frames in, the screen frees image 2 and switches to state 2.
     */
    void splash()
    {
        if(canvas.stateInit == 0)
        {
            initSplash();
            canvas.stateInit = 1;
        }
        splashTimer += 2;
        if(eng.redraw)
        {
            eng.graphics.setColor(245, 245, 245);
            eng.graphics.fillRect(0, 0, eng.width, eng.height);
            eng.drawImage(2, eng.centerX, eng.centerY, eng.anchorCenter);
            eng.graphics.setColor(205, 205, 205);
            eng.graphics.drawRect(5, 5, eng.width - 10, eng.height - 10);
            if(splashTimer > 10)
            {
                // The shine starts left of the logo and moves right by one eighth of the logo
                // width per timer step; the clip set next keeps it inside the logo rectangle.
                int shineX = eng.centerX - (eng.imageWidth(2) >> 1) + ((splashTimer - 15) * eng.imageWidth(2) >> 3);
                int shineY = eng.centerY - (eng.imageHeight(2) >> 1);
                eng.saveClip();
                eng.graphics.setClip(eng.centerX - (eng.imageWidth(2) >> 1), eng.centerY - (eng.imageHeight(2) >> 1), eng.imageWidth(2), eng.imageHeight(2));
                eng.graphics.setColor(225, 225, 225);
                // Three parallel slanted lines a pixel apart: light grey on either side of a line
                // in textColor.
                eng.drawPrimitive(0, shineX - 1, shineY + 4, shineX - (eng.imageHeight(2) >> 1) - 1, shineY + eng.imageHeight(2) - 2);
                eng.graphics.setColor(textColor);
                eng.drawPrimitive(0, shineX, shineY + 4, shineX - (eng.imageHeight(2) >> 1), shineY + eng.imageHeight(2) - 2);
                eng.graphics.setColor(225, 225, 225);
                eng.drawPrimitive(0, shineX + 1, shineY + 4, shineX - (eng.imageHeight(2) >> 1) + 1, shineY + eng.imageHeight(2) - 2);
                eng.restoreClip();
                // The caption colour darkens from near white by 5, 5 and 3 per step, reaching (15,
                // 15, 111) at splashFade 48, and from 49 it is held at a fixed dark blue.
                splashFade = splashTimer - 10;
                if(splashFade < 49)
                {
                    eng.graphics.setColor(255 - splashFade * 5, 255 - splashFade * 5, 255 - splashFade * 3);
                }
                else
                {
                    eng.graphics.setColor(16, 41, 107);
                }
                eng.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                eng.drawString(0, eng.centerX + (eng.imageWidth(2) >> 1), eng.centerY - (eng.imageHeight(2) >> 2) - eng.fontAscent, "", 0);
                eng.setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                eng.drawString(0, eng.centerX + 1, eng.centerY + eng.imageHeight(2), "studios", 0);
            }
        }
        if(splashTimer > 60)
        {
            eng.redraw = true;
            canvas.state = 2;
            canvas.transition = 1;
            canvas.stateInit = 0;
            // The logo is only needed here, so its slot is released before the next screen loads
            // its own pictures.
            eng.images[2] = null;
            System.gc();
        }
        eng.waitFrame(100);
    }

    /**
     * The arguments are the highest vertex and face numbers, so each array gets one more entry:
     * createMesh(stageMesh, 12, 3) holds vertices 0 to 12 and faces 0 to 3. Vertex 0 is the mesh
     * origin that transformMesh places first. Each face row holds a type, four vertex numbers, a
     * colour or image, and a frame.
     */
    void createMesh(int index, int lastVertex, int lastFace)
    {
        meshes[index] = new Mesh();
        meshes[index].vertexCount = (short) (lastVertex + 1);
        meshes[index].faceCount = (short) (lastFace + 1);
        meshes[index].projected = new boolean[meshes[index].vertexCount];
        meshes[index].active = new boolean[meshes[index].vertexCount];
        meshes[index].localX = new short[meshes[index].vertexCount];
        meshes[index].localY = new short[meshes[index].vertexCount];
        meshes[index].localZ = new short[meshes[index].vertexCount];
        meshes[index].viewX = new short[meshes[index].vertexCount];
        meshes[index].viewY = new short[meshes[index].vertexCount];
        meshes[index].viewZ = new short[meshes[index].vertexCount];
        meshes[index].screenX = new short[meshes[index].vertexCount];
        meshes[index].screenY = new short[meshes[index].vertexCount];
        meshes[index].faces = new int[meshes[index].faceCount][7];
    }

    /**
     * Stores a vertex in mesh-local coordinates, truncated to short, and marks it active so
     * projectMesh will project it.
     */
    void setVertex(int index, int number, int x, int y, int z)
    {
        meshes[index].localX[number] = (short) x;
        meshes[index].localY[number] = (short) y;
        meshes[index].localZ[number] = (short) z;
        meshes[index].active[number] = true;
    }

    /**
     * Writes one face row in the layout drawMesh reads: type, four vertex numbers, colour or image
     * slot, and frame; type -1 hides the face.
     */
    void setFace(int index, int face, int type, int v1, int v2, int v3, int v4, int color, int frame)
    {
        meshes[index].faces[face][0] = (short) type;
        meshes[index].faces[face][1] = (short) v1;
        meshes[index].faces[face][2] = (short) v2;
        meshes[index].faces[face][3] = (short) v3;
        meshes[index].faces[face][4] = (short) v4;
        meshes[index].faces[face][5] = color;
        meshes[index].faces[face][6] = frame;
    }

    /**
     * Rotates a point about the vertical axis through the centre and leaves the result in
     * rotatedX, rotatedY and rotatedZ. The height is unchanged and the rotated offsets are divided
     * by 128 (>> 7). Callers must read the fields before the next call overwrites them.
     */
    void rotateAround(int x, int y, int z, int centerX, int centerY, int centerZ, int angle)
    {
        deltaX = x - centerX;
        deltaZ = z - centerZ;
        rotatedX = (eng.cos(angle) * deltaX + eng.sin(angle) * deltaZ >> 7) + centerX;
        rotatedY = y;
        rotatedZ = (eng.cos(angle) * deltaZ - eng.sin(angle) * deltaX >> 7) + centerZ;
    }

    /**
     * Averages the heights of four segments, from the one before the kart's to two after it,
     * wrapping across segment 0, and eases smoothGround halfway towards that average. A kart no
     * more than 1000 above the smoothed ground is set on it with its fall speed reversed at one
     * eighth; otherwise it falls, gaining 1000 of fall speed per call. Heights 0, 40, 80 and 120
     * average to 240 >> 2 = 60.
     */
    void updateGround(int kart)
    {
        groundHeight[kart] = 0;
        sampleSegment = -1;
        while(sampleSegment < 3)
        {
            heightSegment = segment[kart] + sampleSegment;
            if(heightSegment > segmentCount - 1)
            {
                heightSegment -= segmentCount;
            }
            else if(heightSegment < 0)
            {
                heightSegment += segmentCount;
            }
            groundHeight[kart] += segmentHeight[heightSegment];
            sampleSegment++;
        }
        groundHeight[kart] = (short) (groundHeight[kart] >> 2);
        smoothGround[kart] += groundHeight[kart] - smoothGround[kart] >> 1;
        if(posY[kart] <= smoothGround[kart] + 1000)
        {
            posY[kart] = smoothGround[kart] - bounce[kart];
            fallSpeed[kart] = (short) -(fallSpeed[kart] >> 3);
        }
        else
        {
            fallSpeed[kart] += 1000;
            posY[kart] -= fallSpeed[kart];
        }
    }

    /**
     * A kart counts as visible when its segment is inside the road window or it is the followed
     * kart. Only visible karts get new world coordinates, so the others keep their last ones; the
     * | evaluates isInWindow for every kart.
     */
    void updateWorldPosition(int kart)
    {
        wasVisible[kart] = visible[kart];
        if(visible[kart] = isInWindow(kart) | kart == focusKart)
        {
            // On the frame a kart becomes visible its smoothed ground would start from a stale
            // value. updateGround therefore runs once, smoothGround is set to the raw average, and
            // a second run places the kart on it.
            if(!wasVisible[kart])
            {
                updateGround(kart);
                smoothGround[kart] = groundHeight[kart];
                updateGround(kart);
            }
            slot[kart] = segmentSlot[segment[kart]];
            worldX[kart] = windowX[slot[kart]] + posX[kart];
            worldY[kart] = posY[kart];
            worldZ[kart] = windowZ[slot[kart]] + posZ[kart];
        }
    }

    /**
     * Moves canvas.transition from 1 to 2, or from any other value to 0, and clears stateInit so
     * the next screen runs its init.
     */
    void finishScreen(int x, int y, int width, int height, String message)
    {
        if(canvas.transition == 1)
        {
            canvas.transition = 2;
        }
        else
        {
            canvas.transition = 0;
        }
        canvas.stateInit = 0;
    }

    /**
     * Loads textFile into up to 100 wrapped lines no wider than the screen minus 5 and starts the
     * scroll five lines early, so the text rises into view. The title picture slides in from twice
     * the screen width. visibleLines is (height - 40) / 10 with a floor of 3, so a 160-pixel
     * screen shows 12 lines.
     */
    void initTextScreen()
    {
        textLines = new String[100];
        eng.canvas.clearKeys();
        eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        eng.loadText(textFile, -1, -1, textLines, 0, eng.width - 5);
        firstLine = -5;
        scrollPixel = 0;
        slideOffset = eng.width << 1;
        screenDone = 0;
        sparkleTimer = 0;
        visibleLines = (eng.height - 40) / 10;
        if(visibleLines < 3)
        {
            visibleLines = 3;
        }
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Scrolls the text one pixel per 100 ms frame and moves firstLine on after each full
     * lineHeight. It finishes once firstLine reaches lastLine minus half the visible lines plus 2,
     * or on any of the listed skip keys; down and up step a line. On finishing it drops textLines
     * and switches to state 2.
     */
    void textScreen()
    {
        if(canvas.stateInit == 0)
        {
            initTextScreen();
            canvas.stateInit = 1;
        }
        eng.graphics.setColor(50, 50, 50);
        eng.graphics.setClip(0, 0, eng.width, eng.height);
        eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
        eng.drawImage(3, eng.centerX, eng.centerY, eng.anchorCenter);
        eng.drawImage(4, eng.centerX - slideOffset, 5, eng.anchorTopCenter);
        slideOffset >>= 1;
        eng.saveClip();
        eng.graphics.setClip(5, 10 + eng.imageHeight(4), eng.width - 10, eng.height - 10);
        int row = 0;
        eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for(int line = firstLine; line < firstLine + visibleLines + 2; line++)
        {
            row++;
            // lines fade out towards the top and bottom of the view
            shade = 300 - eng.abs(row - (visibleLines >> 1) - 1) * 512 / visibleLines;
            // With visibleLines 12, row 7 is the middle and gets 300, clamped to 255. Row 1 is six
            // rows out: 6 * 512 / 12 = 256 and 300 - 256 = 44, which is raised to the floor of 50.
            if(shade > 255)
            {
                shade = 255;
            }
            if(shade < 50)
            {
                shade = 50;
            }
            eng.graphics.setColor(shade, shade, shade);
            // Rows before the first text line or after the last are left blank, which is how the
            // negative starting firstLine shows empty space.
            if(line >= 0 & line < eng.lastLine)
            {
                eng.drawString(0, 8, eng.imageHeight(4) + row * eng.lineHeight - scrollPixel, textLines[line], 1);
            }
        }
        scrollPixel++;
        if(scrollPixel > eng.lineHeight)
        {
            scrollPixel -= eng.lineHeight;
            firstLine++;
            if(firstLine >= eng.lastLine - (visibleLines >> 1) + 2)
            {
                screenDone = 1;
            }
        }
        eng.restoreClip();
        if(eng.canvas.downPressed())
        {
            scrollPixel = eng.lineHeight;
            eng.canvas.clearKeys();
            if(firstLine < eng.lastLine - visibleLines)
            {
                firstLine++;
            }
        }
        if(eng.canvas.upPressed())
        {
            scrollPixel = 0;
            eng.canvas.clearKeys();
            if(firstLine > 0)
            {
                firstLine--;
            }
        }
        if(eng.canvas.isKeyDown(Canvas.KEY_POUND) | eng.canvas.isKeyDown(Canvas.KEY_NUM5) | eng.canvas.isKeyDown(-5) | eng.canvas.isKeyDown(canvas.softKey) | eng.canvas.isKeyDown(32) | eng.canvas.isKeyDown(-32) | eng.canvas.isKeyDown(13))
        {
            screenDone = 1;
            eng.canvas.clearKeys();
        }
        eng.graphics.setColor(textColor);
        eng.drawString(0, eng.width - 2, eng.height - (eng.fontAscent - 1), texts[27], -1);
        if(screenDone == 1)
        {
            textLines = null;
            canvas.state = 2;
            canvas.transition = 1;
            canvas.stateInit = 0;
        }
        eng.waitFrame(100);
    }

    /**
     * Counts language files by probing /lang01.txt, /lang02.txt and so on until one is missing,
     * then reads each file's display name and numeric id through loadText with third argument 1
     * and 2. With no language file it returns before allocating the name arrays or loading the
     * splash.
     */
    void initLanguageMenu()
    {
        boolean found = true;
        highlightColor = eng.rgb(255, 220, 0);
        textColor = eng.rgb(255, 255, 255);
        panelColor = eng.rgb(200, 200, 200);
        roadColor = eng.rgb(120, 120, 120);
        eng.languageCount = 1;
        wheelRadius = eng.width;
        sparkleTimer = 0;
        while(found)
        {
            found = eng.resourceExists("/lang0" + eng.languageCount + ".txt");
            if(found)
            {
                eng.closeResource();
                eng.languageCount++;
            }
        }
        // The loop stops one past the last file found, so the count is taken back by one.
        eng.languageCount--;
        if(eng.languageCount < 1)
        {
            return;
        }
        languageIds = new int[eng.languageCount + 1];
        languageNames = new String[eng.languageCount + 1];
        eng.resetFrame();
        eng.redraw = true;
        eng.language = 1;
        if(eng.language > eng.languageCount)
        {
            eng.language = 1;
        }
        for(int i = 1; i <= eng.languageCount; i++)
        {
            languageNames[i] = eng.loadText("/lang0" + i + ".txt", 0, 1, texts, 0, 320);
            languageIds[i] = eng.parseIntSafe(eng.loadText("/lang0" + i + ".txt", 0, 2, texts, 0, 320));
        }
        loadSplash();
    }

    /**
     * Shows the language names on a wheel that turns until the chosen one reaches angle 90. Fire
     * or 5 loads that language's file into texts and moves to state 4. The wheel closes in by 10
     * degrees per frame while more than 20 away, by 5 while more than 10, then by 1.
     */
    void languageMenu()
    {
        if(canvas.stateInit == 0)
        {
            initLanguageMenu();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            if(eng.height < eng.width)
            {
                wheelRadius = eng.height;
            }
            eng.graphics.setColor(50, 50, 50);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            if(eng.images[3] != null)
            {
                eng.drawImage(3, eng.centerX, eng.centerY, eng.anchorCenter);
            }
            // Entry i sits at 360 * (i - 1) / languageCount minus wheelAngle, so when wheelAngle
            // equals this target the chosen entry lands at 90 degrees.
            targetWheelAngle = 360 * (eng.language - 1) / eng.languageCount - 90;
            if(eng.abs(wheelAngle - targetWheelAngle) > 20)
            {
                wheelAngle -= 10 * eng.sign(wheelAngle - targetWheelAngle);
            }
            else if(eng.abs(wheelAngle - targetWheelAngle) > 10)
            {
                wheelAngle -= 5 * eng.sign(wheelAngle - targetWheelAngle);
            }
            else if(eng.abs(wheelAngle - targetWheelAngle) > 0)
            {
                wheelAngle -= eng.sign(wheelAngle - targetWheelAngle);
            }
            wobblePhase += 30;
            wobblePhase = eng.mod(wobblePhase, 360);
            wobbleX = eng.cos(wobblePhase) >> 6;
            wobbleY = eng.sin(wobblePhase) >> 6;
            for(int i = 1; i <= eng.languageCount; i++)
            {
                entryWheelAngle = eng.mod(-wheelAngle + 360 * (i - 1) / eng.languageCount, 360);
                eng.graphics.setColor(250, 250, 250);
                if(i == eng.language)
                {
                    // The chosen name wobbles on a small circle driven by wobblePhase, which
                    // advances 30 degrees per frame.
                    eng.drawString(0, eng.centerX + (eng.cos(entryWheelAngle) * wheelRadius >> 9) - 7 + wobbleX, eng.centerY + (eng.sin(entryWheelAngle) * wheelRadius >> 9) + wobbleY, languageNames[i], 0);
                }
                else
                {
                    eng.drawString(0, eng.centerX + (eng.cos(entryWheelAngle) * wheelRadius >> 9) - 7, eng.centerY + (eng.sin(entryWheelAngle) * wheelRadius >> 9) - 3, languageNames[i], 0);
                }
            }
            eng.graphics.setColor(250, 250, 250);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            dividerY = eng.height - (eng.height >> 2) + eng.lineHeight;
        }
        if(canvas.upPressed() | canvas.leftPressed())
        {
            eng.redraw = true;
            canvas.clearKeys();
            eng.language--;
            if(eng.language < 1)
            {
                // Wrapping shifts wheelAngle by a full turn so the wheel keeps turning the same
                // way as an ordinary step. With three languages, going up from the first leaves
                // 120 degrees to turn instead of 240 back.
                eng.language = eng.languageCount;
                targetWheelAngle += 360;
                wheelAngle += 360;
            }
        }
        if(canvas.downPressed() | canvas.rightPressed())
        {
            eng.redraw = true;
            canvas.clearKeys();
            eng.language++;
            if(eng.language > eng.languageCount)
            {
                eng.language = 1;
                targetWheelAngle -= 360;
                wheelAngle -= 360;
            }
        }
        if(canvas.firePressed() | canvas.isKeyDown(Canvas.KEY_NUM5))
        {
            eng.redraw = true;
            canvas.clearKeys();
            canvas.state = 4;
            canvas.stateInit = 0;
            eng.loadText("/lang0" + eng.language + ".txt", -1, -1, texts, 0, 320);
        }
        eng.waitFrame(100);
    }

    /**
     * Creates the engine for a 128 by 160 design size and the mesh and text tables. It must run
     * before any screen method, since all of them go through eng.
     */
    void init(Graphics graphics)
    {
        eng = new GameEngine();
        eng.canvas = canvas;
        eng.graphics = screen;
        eng.init(graphics, 128, 160);
        meshes = new Mesh[12];
        texts = new String[70];
    }

    // Draws the rotating menu and returns the chosen entry, or 0 while nothing was chosen.
    int menu(String title)
    {
        // Items are spread 360 / menuCount degrees apart, and targetRotation brings the selected
        // item's angle to 0, the front of the ring. With five items and selection 2 the target is
        // mod(-144, 360) = 216, and item 2 sits at 216 + 144 = 360, which wraps to 0. Items within
        // 40 degrees of the front use the larger font and a small circling offset.
        if(eng.redraw)
        {
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.graphics.setColor(50, 50, 50);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setColor(250, 50, 50);
            eng.drawString(0, eng.centerX, eng.fontAscent + 1, title, 0);
            eng.graphics.setColor(textColor);
            angleStep = 360 / menuCount;
            targetRotation = eng.mod(-menuSelection * 360 / menuCount, 360);
            for(int item = 1; item <= menuCount; item++)
            {
                entryAngle = eng.mod(menuRotation + angleStep * item, 360);
                itemX = eng.centerX + (eng.sin(entryAngle) >> 1);
                itemY = (eng.centerY >> 1) + eng.centerY + (eng.cos(entryAngle) >> 3);
                if(entryAngle > 320 | entryAngle < 40)
                {
                    eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    int front = 1;
                    itemX += eng.sin(glowAngle) >> 5;
                    itemY += eng.cos(glowAngle) >> 5;
                }
                else
                {
                    eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                }
                if(item == menuSelection)
                {
                    selectedX = itemX;
                    selectedY = itemY;
                    shade = highlightColor;
                }
                else
                {
                    // Other items brighten towards the front: half of cos(angle) - 100 is added to
                    // 228 and clamped to 0 to 245, with a small red and blue tint.
                    shade = 228 + (eng.cos(entryAngle) - 100 >> 1);
                    if(shade > 245)
                    {
                        shade = 245;
                    }
                    else if(shade < 0)
                    {
                        shade = 0;
                    }
                    shade = eng.rgb(shade + 10, shade, shade + 10);
                }
                glowAngle += 5;
                glowAngle = eng.mod(glowAngle, 360);
                eng.graphics.setColor(shade);
                eng.drawString(0, itemX, itemY, menuItems[item], 0);
            }
            if(eng.images[3] != null)
            {
                eng.drawImage(3, eng.centerX, eng.centerY, eng.anchorCenter);
            }
            if(eng.images[4] != null)
            {
                eng.graphics.setColor(panelColor);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                eng.drawRounded(4, 5 + (eng.centerX >> 2), eng.images[4].getHeight() - 5, eng.width - (10 + (eng.centerX >> 2)), eng.lineHeight + 2, 10, 10);
                eng.graphics.setColor(textColor);
                eng.drawString(1, 15 + (eng.centerX >> 2), eng.images[4].getHeight() - 3 + eng.fontAscent, "Paul Tracy Kart", 1);
                eng.drawImage(4, eng.centerX >> 1, 5, eng.anchorTopCenter);
            }
            drawSparkles();
        }
        // The ring eases by an eighth of the remaining distance plus one degree, so it lands
        // exactly on the target; from 180 towards 288 the first step is (108 >> 3) + 1 = 14. This
        // runs every frame, redraw or not.
        rotationStep = (targetRotation - menuRotation >> 3) + eng.sign(targetRotation - menuRotation);
        menuRotation += rotationStep;
        if(canvas.upPressed() | canvas.leftPressed() | canvas.isKeyDown(Canvas.KEY_NUM2) | canvas.isKeyDown(Canvas.KEY_NUM4))
        {
            eng.redraw = true;
            canvas.clearKeys();
            menuSelection--;
            if(menuSelection < 1)
            {
                menuSelection = menuCount;
                // Wrapping the selection shifts the ring by a full turn so it keeps spinning the
                // same way instead of unwinding.
                menuRotation -= 360;
            }
            // Disabled entries are skipped, so at least one entry must be enabled or this loop
            // never ends.
            while(!menuEnabled[menuSelection])
            {
                menuSelection--;
                if(menuSelection < 1)
                {
                    menuSelection = menuCount;
                    menuRotation -= 360;
                }
            }
        }
        if(canvas.downPressed() | canvas.rightPressed() | canvas.isKeyDown(Canvas.KEY_NUM6) | canvas.isKeyDown(Canvas.KEY_NUM8))
        {
            eng.redraw = true;
            canvas.clearKeys();
            menuSelection++;
            if(menuSelection > menuCount)
            {
                menuSelection = 1;
                menuRotation += 360;
            }
            while(!menuEnabled[menuSelection])
            {
                menuSelection++;
                if(menuSelection > menuCount)
                {
                    menuSelection = 1;
                    menuRotation += 360;
                }
            }
        }
        // A choice is only accepted after the previous sparkle has finished. It starts a new
        // sparkle on the chosen item and is returned for one frame, so callers store it in
        // menuChoice.
        if(sparkleTimer <= 0)
        {
            if(canvas.firePressed() | canvas.isKeyDown(Canvas.KEY_NUM5))
            {
                eng.redraw = true;
                canvas.clearKeys();
                startSparkles(selectedX, selectedY, 50, 15, 8);
                return menuSelection;
            }
        }
        eng.waitFrame(125);
        return 0;
    }

    /**
     * With playerOnly false, loads the kart picture six times under palette colours 1 to 6 into
     * slots 10 to 15, matching spriteImage 9 + kart, and reuses the palette after the first load.
     * With playerOnly true, it loads one picture in the player's colour into slot 10 for every
     * kart to share. Either way the frame strip is loaded for slot 10 and flags 11 to 17 are set.
     */
    void loadKartImages(boolean playerOnly)
    {
        eng.paletteMode = true;
        eng.loadPalette("/pics/cars/kart2.pal");
        if(!playerOnly)
        {
            eng.setKartColor(1);
            eng.loadImage(10, "/pics/cars/kart2");
            eng.reusePalette = true;
            for(int i = 2; i < kartSlots; i++)
            {
                eng.setKartColor(i);
                eng.loadImage(9 + i, "/pics/cars/kart2");
            }
            eng.reusePalette = false;
            eng.loadFrames(10, "/pics/cars/kart2", 1);
        }
        else
        {
            eng.setKartColor(playerKart);
            eng.loadImage(10, "/pics/cars/kart");
            eng.loadFrames(10, "/pics/cars/kart", 1);
        }
        eng.reusePalette = true;
        eng.paletteMode = false;
        eng.imageFlags[11] = 1;
        eng.imageFlags[12] = 1;
        eng.imageFlags[13] = 1;
        eng.imageFlags[14] = 1;
        eng.imageFlags[15] = 1;
        eng.imageFlags[16] = 1;
        eng.imageFlags[17] = 1;
    }

    /**
     * Frees the picture slots used by other screens and reads the saved Sound and Level settings,
     * defaulting to 50 and 3. It fills five menu entries from texts 1 to 5 and starts the ring
     * half a turn round. Sounds load only while slot 1 is still empty, and each effect is started
     * and stopped right after loading.
     */
    void initMainMenu()
    {
        eng.images[3] = null;
        eng.images[4] = null;
        eng.images[10] = null;
        eng.images[11] = null;
        eng.images[12] = null;
        eng.images[13] = null;
        eng.images[14] = null;
        eng.images[15] = null;
        System.gc();
        loadSplash();
        newTrack = 0;
        eng.volume = 50;
        eng.loadKeys();
        eng.volume = eng.readSetting("Sound", 50);
        difficulty = eng.readSetting("Level", 3);
        menuSelection = 1;
        menuIdle = 0;
        raceIndex = 0;
        menuChoice = 0;
        sparkleTimer = 0;
        eng.redraw = true;
        eng.graphics.setColor(textColor);
        menuItems[1] = texts[1];
        menuItems[2] = texts[2];
        menuItems[3] = texts[3];
        menuItems[4] = texts[4];
        menuItems[5] = texts[5];
        menuEnabled[1] = true;
        menuEnabled[2] = true;
        menuEnabled[3] = true;
        menuEnabled[4] = true;
        menuEnabled[5] = true;
        menuRotation = 180;
        menuCount = 5;
        if(eng.sounds[1] == null)
        {
            soundExtension = ".ott";
            soundType = Sound.FORMAT_TONE;
            eng.flushSound();
            eng.loadSound(1, "/sound/theme" + soundExtension, soundType);
            eng.flushSound();
            eng.loadSound(3, "/sound/skid" + soundExtension, soundType);
            eng.loadSound(6, "/sound/crash1" + soundExtension, soundType);
            eng.flushSound();
            eng.playSound(3, 1, 1, 1);
            eng.stopSound(3);
            eng.playSound(6, 1, 1, 1);
            eng.stopSound(6);
        }
        loadSplash();
        if(eng.images[4] == null)
        {
            eng.loadImage(4, "/pics/acc/title2");
        }
        demoMode = false;
        // Tries up to ten times, 100 ms apart, until the theme reports playing; with volume 0 it
        // does not try at all.
        for(int i = 0; !eng.isPlaying(1) & eng.volume > 0 & i < 10; i++)
        {
            eng.playSound(1, 1, eng.volume, 100);
            sleep(100);
        }
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Pauses the calling thread; an interruption only cuts the pause short.
     */
    void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Picks track, AI speed gain and lap count from the cup length. Single races and three-race
     * cups draw a track from randomInt(15) + 1, with 5 and 4 laps. The nine-race cup runs tracks 1
     * to 9 in order with 3 laps and a gain of 10 + raceIndex, capped at 16 before the level is
     * added: the last race at level 3 gives 18, capped to 16, plus 3 is 19.
     */
    void setupCup()
    {
        if(raceCount == 1)
        {
            trackNumber = eng.randomInt(15) + 1;
            aiBoost = 15 + difficulty;
            lapCount = 5;
        }
        else if(raceCount == 3)
        {
            trackNumber = eng.randomInt(15) + 1;
            aiBoost = 9 + difficulty + raceIndex;
            lapCount = 4;
        }
        else if(raceCount == 9)
        {
            trackNumber = raceIndex + 1;
            aiBoost = 10 + raceIndex;
            if(aiBoost > 16)
            {
                aiBoost = 16;
            }
            aiBoost += difficulty;
            lapCount = 3;
        }
    }

    /**
     * Keeps the first returned choice in menuChoice and acts on it only after the sparkle has run
     * down. Entries 1 to 5 lead to states 8, 13, 14 with the about text, 6 with the help text, and
     * -1. menuIdle counts frames since the selection last moved.
     */
    void mainMenu()
    {
        if(canvas.stateInit == 0)
        {
            initMainMenu();
            canvas.stateInit = 1;
        }
        int previousSelection = menuSelection;
        int chosen = menu("");
        menuIdle++;
        if(previousSelection != menuSelection)
        {
            menuIdle = 0;
        }
        if(menuChoice == 0)
        {
            menuChoice = chosen;
        }
        // After about 20 seconds of the menu's 125 ms frames untouched, a demo single race starts
        // with the about text as its captions.
        if(menuChoice == 0 & menuIdle > 160)
        {
            demoMode = true;
            raceCount = 1;
            textFile = "/about0" + eng.language + ".txt";
            canvas.state = 3;
            canvas.transition = 1;
            canvas.stateInit = 0;
        }
        if(sparkleTimer < 1 & menuChoice != 0)
        {
            menuIdle = 0;
            if(menuChoice == 1)
            {
                canvas.state = 8;
                canvas.transition = 1;
                canvas.stateInit = 0;
            }
            else if(menuChoice == 2)
            {
                canvas.state = 13;
                canvas.transition = 1;
                canvas.stateInit = 0;
            }
            else if(menuChoice == 3)
            {
                textFile = "/about0" + eng.language + ".txt";
                canvas.state = 14;
                canvas.transition = 1;
                canvas.stateInit = 0;
            }
            else if(menuChoice == 4)
            {
                textFile = "/help0" + eng.language + ".txt";
                canvas.state = 6;
                canvas.transition = 1;
                canvas.stateInit = 0;
            }
            else if(menuChoice == 5)
            {
                canvas.state = -1;
                canvas.transition = 1;
            }
        }
    }

    /**
     * Seeding the generator with a fixed 10 before karts 1 to 6 are reset with new upgrades gives
     * the other karts the same random spread each time this menu opens; the seed is then set back
     * from the clock.
     */
    void initModeMenu()
    {
        loadSplash();
        menuSelection = 3;
        sparkleTimer = 0;
        arrowCount = 0;
        previousArrowCount = 0;
        eng.redraw = true;
        eng.graphics.setColor(textColor);
        menuItems[1] = texts[29];
        menuItems[2] = texts[30];
        menuItems[3] = texts[31];
        menuItems[4] = texts[5];
        menuEnabled[1] = true;
        menuEnabled[2] = true;
        menuEnabled[3] = true;
        menuEnabled[4] = true;
        menuCount = 4;
        menuChoice = 0;
        raceIndex = 0;
        eng.random.setSeed(10L);
        for(int i = 1; i < kartSlots; i++)
        {
            resetKart(i, true, true);
        }
        eng.random.setSeed(System.currentTimeMillis());
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
        playerKart = 0;
    }

    /**
     * Entries 1 to 3 pick a cup of 9, 1 or 3 races and go to state 9, while entry 4 returns to
     * state 2. While raceIndex is 0, every kart's points are cleared and its money set to 1650 for
     * a single race or 850 for a longer cup.
     */
    void modeMenu()
    {
        if(canvas.stateInit == 0)
        {
            initModeMenu();
            canvas.stateInit = 1;
        }
        int previousSelection = menuSelection;
        int chosen = menu("");
        if(previousSelection != menuSelection)
        {
            menuIdle = 0;
        }
        if(menuChoice == 0)
        {
            menuChoice = chosen;
        }
        if(sparkleTimer < 1 & menuChoice != 0)
        {
            canvas.state = 9;
            canvas.transition = 1;
            canvas.stateInit = 0;
            newTrack = 0;
            if(menuChoice == 1)
            {
                raceCount = 9;
            }
            else if(menuChoice == 2)
            {
                raceCount = 1;
            }
            else if(menuChoice == 3)
            {
                raceCount = 3;
            }
            else if(menuChoice == 4)
            {
                canvas.state = 2;
            }
            if(raceIndex == 0)
            {
                for(int i = 1; i < kartSlots; i++)
                {
                    totalPoints[i] = 0;
                    if(raceCount == 1)
                    {
                        money[i] = 1650;
                    }
                    else
                    {
                        money[i] = 850;
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds the sound entry with a loudspeaker mark or an X, and the level entry with one > per
     * level, so level 3 shows three marks.
     */
    void initOptionsMenu()
    {
        loadSplash();
        menuSelection = 3;
        sparkleTimer = 0;
        eng.redraw = true;
        eng.graphics.setColor(textColor);
        menuItems[1] = texts[6] + " ";
        if(eng.volume > 0)
        {
            menuItems[1] = menuItems[1] + "((O))";
        }
        else
        {
            menuItems[1] = menuItems[1] + " X";
        }
        menuItems[2] = texts[7] + " ";
        for(int i = 0; i < difficulty; i++)
        {
            menuItems[2] = menuItems[2] + ">";
        }
        menuItems[3] = texts[37];
        menuItems[4] = texts[5];
        menuEnabled[1] = true;
        menuEnabled[2] = true;
        menuEnabled[3] = true;
        menuEnabled[4] = true;
        menuCount = 4;
        menuChoice = 0;
        for(int i = 0; !eng.isPlaying(1) & eng.volume > 0 & i < 10; i++)
        {
            eng.playSound(1, 1, eng.volume, 100);
            sleep(100);
        }
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
        playerKart = 0;
    }

    /**
     * Entries 1 and 2 change a setting in place and clear menuChoice so the menu stays open.
     * Entries 3 and 4 wait for the sparkle, then open state 11, or save both settings and return
     * to state 2.
     */
    void optionsMenu()
    {
        if(canvas.stateInit == 0)
        {
            initOptionsMenu();
            canvas.stateInit = 1;
        }
        int previousSelection = menuSelection;
        int chosen = menu("");
        if(previousSelection != menuSelection)
        {
            menuIdle = 0;
        }
        if(menuChoice == 0)
        {
            menuChoice = chosen;
        }
        if(menuChoice == 1)
        {
            menuChoice = 0;
            // Volume steps by 50 and drops to 0 once it passes 99, so it toggles between 0 and 50;
            // a saved value of 80 would go to 130 and then to 0.
            eng.volume += 50;
            if(eng.volume <= 99)
            {
                for(int i = 0; !eng.isPlaying(1) & eng.volume > 0 & i < 10; i++)
                {
                    eng.playSound(1, 1, eng.volume, 100);
                    sleep(100);
                }
            }
            else
            {
                eng.volume = 0;
                eng.stopSound(1);
            }
            menuItems[1] = texts[6] + " ";
            if(eng.volume > 0)
            {
                menuItems[1] = menuItems[1] + "((O))";
            }
            else
            {
                menuItems[1] = menuItems[1] + " X";
            }
        }
        else if(menuChoice == 2)
        {
            menuChoice = 0;
            difficulty++;
            // Level cycles from 1 to 6 and back to 1.
            if(difficulty > 6)
            {
                difficulty = 1;
            }
            menuItems[2] = texts[7] + " ";
            for(int i = 0; i < difficulty; i++)
            {
                menuItems[2] = menuItems[2] + ">";
            }
        }
        if(sparkleTimer < 1 & menuChoice != 0)
        {
            if(menuChoice == 3)
            {
                canvas.state = 11;
                canvas.transition = 1;
                canvas.stateInit = 0;
            }
            else if(menuChoice == 4)
            {
                savedVolume = eng.volume;
                eng.writeSetting("Sound", savedVolume);
                eng.writeSetting("Level", difficulty);
                eng.volume = savedVolume;
                canvas.state = 2;
                canvas.transition = 1;
                canvas.stateInit = 0;
            }
        }
    }

    /**
     * Stores one vertex of a segment template, truncated to short.
     */
    void setRoadVertex(int seg, int number, int x, int y, int z)
    {
        roadVertexX[seg][number] = (short) x;
        roadVertexY[seg][number] = (short) y;
        roadVertexZ[seg][number] = (short) z;
    }

    /**
     * Stores one face of a segment template; advanceSegment adds the window slot base to the
     * vertex numbers when it copies the face into the road mesh.
     */
    void setRoadFace(int seg, int face, int type, int v1, int v2, int v3, int v4, int color, int frame)
    {
        faceVertexA[seg][face] = (short) v1;
        faceVertexB[seg][face] = (short) v2;
        faceVertexC[seg][face] = (short) v3;
        faceVertexD[seg][face] = (short) v4;
        faceType[seg][face] = (short) type;
        faceColor[seg][face] = color;
        faceFrame[seg][face] = frame;
    }

    // Generates the track segments from the given seed; the last segments bend back to close the loop.
    void buildTrack(int seed)
    {
        // A given seed always yields the same track, because the generator is seeded with seed *
        // 33 and only reseeded from the clock at the end; mod(seed, 4) + 1 picks one of four
        // stripe palettes. Curves and straights alternate in blocks of ten segments, as do climbs
        // and level stretches, and bank heights get new targets every ten segments.
        int stripeColor = 0;
        int palette = eng.mod(seed, 4) + 1;
        eng.random.setSeed(seed * 33);
        int angleFine = 0;
        int turnRate = 0;
        int height = 0;
        int climbTarget = 0;
        int leftTarget = 0;
        int rightTarget = 0;
        int leftBank = 0;
        int rightBank = 0;
        int finalAngle = 0;
        windowCenter = windowSize >> 1;
        int climb = 0;
        for(int seg = 0; seg < segmentCount; seg++)
        {
            // angleFine holds the heading times 1024. Adding turnRate, shifting down and taking
            // mod 360 drops the fraction on each segment, so a turnRate of 7200 (about 7.03
            // degrees) turns exactly 7 degrees per segment.
            angleFine = eng.mod(angleFine + turnRate >> 10, 360) << 10;
            int angle = angleFine >> 10;
            // climb moves by 10 per segment towards climbTarget and height accumulates it, so a
            // target of 20 is reached after two segments; the stored height is six times the sum.
            climb += eng.sign(climbTarget - climb) * 10;
            height += climb;
            int heightValue = height * 6;
            // Segment 0 is never written, so it keeps angle 0 and height 0, and the loop starts
            // and ends there.
            if(seg > 0)
            {
                segmentAngle[seg] = (short) angle;
                segmentHeight[seg] = (short) heightValue;
            }
            // Vertices 1 and 2 are the outer bank tops at -1300 and 1300 with the current bank
            // heights, 3 and 5 the road edges at -1050 and 1050, and 4 the centre line; vertex 0
            // is not used.
            setRoadVertex(seg, 1, -1300, leftBank, 0);
            setRoadVertex(seg, 4, 0, 0, 0);
            setRoadVertex(seg, 3, -1050, 0, 0);
            setRoadVertex(seg, 5, 1050, 0, 0);
            setRoadVertex(seg, 2, 1300, rightBank, 0);
            // Every segment after the first has its cross-section rotated by the angle of the
            // segment before it.
            if(seg > 0)
            {
                for(int v = 1; v < verticesPerSegment; v++)
                {
                    rotateAround(roadVertexX[seg][v], roadVertexY[seg][v], roadVertexZ[seg][v], 0, 0, 0, segmentAngle[seg - 1]);
                    roadVertexX[seg][v] = (short) rotatedX;
                    roadVertexY[seg][v] = (short) rotatedY;
                    roadVertexZ[seg][v] = (short) rotatedZ;
                }
            }
            faceNumber = 1;
            while(faceNumber < facesPerSegment)
            {
                setRoadFace(seg, faceNumber, -1, 0, 0, 0, 0, 0, 0);
                faceNumber++;
            }
            // Faces 1 and 2 are the textured bank sides between bank top and road edge, spanning
            // this segment's vertices and the next segment's (number + verticesPerSegment); image
            // 22 is the bank texture that loadScenery loads.
            setRoadFace(seg, 1, 5, 1 + verticesPerSegment, 3 + verticesPerSegment, 3, 1, 22, 0);
            setRoadFace(seg, 2, 6, 5 + verticesPerSegment, 2 + verticesPerSegment, 2, 5, 22, 0);
            // Faces 3 and 4 are lines along the two road edges: highlightColor on straights, and
            // on curves a palette stripe colour that alternates between even and odd segments.
            if(turnRate == 0)
            {
                setRoadFace(seg, 3, 8, 3 + verticesPerSegment, 3 + verticesPerSegment, 3, 3, highlightColor, 0);
                setRoadFace(seg, 4, 8, 5 + verticesPerSegment, 5 + verticesPerSegment, 5, 5, highlightColor, 0);
            }
            else if(seg % 2 == 0)
            {
                if(palette == 1)
                {
                    stripeColor = eng.rgb(150 + eng.randomInt(10), eng.randomInt(10), eng.randomInt(10));
                }
                if(palette == 2)
                {
                    stripeColor = eng.rgb(eng.randomInt(10), 100 + eng.randomInt(10), eng.randomInt(10));
                }
                if(palette == 3)
                {
                    stripeColor = eng.rgb(eng.randomInt(10), eng.randomInt(10), eng.randomInt(10));
                }
                if(palette == 4)
                {
                    stripeColor = eng.rgb(200 + eng.randomInt(10), 200 + eng.randomInt(10), 200 + eng.randomInt(10));
                }
                setRoadFace(seg, 3, 8, 3 + verticesPerSegment, 3 + verticesPerSegment, 3, 3, stripeColor, 0);
                setRoadFace(seg, 4, 8, 5 + verticesPerSegment, 5 + verticesPerSegment, 5, 5, stripeColor, 0);
            }
            else
            {
                if(palette == 1)
                {
                    stripeColor = eng.rgb(200 + eng.randomInt(10), 200 + eng.randomInt(10), 200 + eng.randomInt(10));
                }
                if(palette == 2)
                {
                    stripeColor = eng.rgb(150 + eng.randomInt(10), eng.randomInt(10), eng.randomInt(10));
                }
                if(palette == 3)
                {
                    stripeColor = eng.rgb(200 + eng.randomInt(10), 150 + eng.randomInt(10), eng.randomInt(10));
                }
                if(palette == 4)
                {
                    stripeColor = eng.rgb(eng.randomInt(10), eng.randomInt(10), 100 + eng.randomInt(10));
                }
                setRoadFace(seg, 3, 8, 3 + verticesPerSegment, 3 + verticesPerSegment, 3, 3, stripeColor, 0);
                setRoadFace(seg, 4, 8, 5 + verticesPerSegment, 5 + verticesPerSegment, 5, 5, stripeColor, 0);
            }
            // Every even segment gets a scenery sprite, face 7 using image 25, on the left or
            // right bank top at random. Segment 0 also gets a flat quad across the road in
            // panelColor as the start line.
            if(seg % 2 == 0)
            {
                int marker = eng.randomInt(2);
                if(marker == 0)
                {
                    setRoadFace(seg, 7, 7, 1, 1, 1, 1, 25, 0);
                }
                if(marker == 1)
                {
                    setRoadFace(seg, 7, 7, 2, 2, 2, 2, 25, 0);
                }
                int postHeight = 50 + eng.randomInt(5) * 5;
                if(seg == 0)
                {
                    setRoadFace(seg, 5, 0, 3 + verticesPerSegment, 5 + verticesPerSegment, 5, 3, panelColor, 0);
                }
            }
            else
            {
                roadNoise = (eng.randomInt(10) - 5) * 100;
            }
            // Banks ease towards their targets by a quarter of the remaining difference plus 1 per
            // segment.
            rightBank += (rightTarget - rightBank >> 2) + eng.sign(rightTarget - rightBank);
            leftBank += (leftTarget - leftBank >> 2) + eng.sign(leftTarget - leftBank);
            // Every tenth segment a straight becomes a curve of about 7 or 14 degrees per segment
            // either way, or stays straight on a zero draw, and a curve becomes straight.
            if(seg % 10 == 0)
            {
                if(turnRate == 0)
                {
                    turnRate = (eng.randomInt(5) - 2) * 4 * 1800;
                }
                else
                {
                    turnRate = 0;
                }
                // Climbs only start while more than 16 segments remain. From above height 0 the
                // target descends, from below it climbs, and at 0 it is (randomInt(5) - 2) * 10; a
                // set target is cleared at the next block, giving a level stretch.
                if(seg < segmentCount - 16)
                {
                    if(climbTarget == 0)
                    {
                        if(height > 0)
                        {
                            climbTarget = -((eng.randomInt(2) + 1) * 10);
                        }
                        else if(height < 0)
                        {
                            climbTarget = (eng.randomInt(2) + 1) * 10;
                        }
                        else if(height == 0)
                        {
                            climbTarget = (eng.randomInt(5) - 2) * 10;
                        }
                    }
                    else
                    {
                        climbTarget = 0;
                    }
                }
                leftTarget = eng.randomInt(leftBankRange) * 100;
                rightTarget = eng.randomInt(rightBankRange) * 100;
            }
            // finalAngle records the heading 33 segments before the end. From there, turnRate is
            // set to about 1/32 of it in the opposite direction, so the heading unwinds towards 0
            // over the remaining 32 segments.
            if(seg == segmentCount - 33)
            {
                finalAngle = angleFine;
            }
            if(seg >= segmentCount - 33)
            {
                // Once the heading is within one thirty-second of finalAngle it snaps to 0 and the
                // turn stops, so the last segments meet segment 0 head-on.
                if(eng.abs(angleFine) > eng.abs(finalAngle >> 5))
                {
                    turnRate = -(finalAngle >> 5) - eng.sign(finalAngle);
                }
                else
                {
                    turnRate = 0;
                    angleFine = 0;
                }
                // In the last 24 segments the height is pulled back to 0, at a climb target of 15,
                // 10 or 5 by how far off it is, and snapped to 0 once within 5.
                if(seg > segmentCount - 25)
                {
                    if(eng.abs(height) > 20)
                    {
                        climbTarget = -15 * eng.sign(height);
                    }
                    else if(eng.abs(height) > 10)
                    {
                        climbTarget = -10 * eng.sign(height);
                    }
                    else if(eng.abs(height) > 5)
                    {
                        climbTarget = -5 * eng.sign(height);
                    }
                    else
                    {
                        height = 0;
                    }
                }
            }
        }
        // Reseeding from the clock keeps the fixed track seed from fixing later random choices.
        eng.random.setSeed(System.currentTimeMillis());
    }

    /**
     * A kart's place is 1 plus the number of other karts ahead of it: any finished kart, any with
     * more laps, any on a later segment in the same lap, or any further along the same segment.
     * Equal progress gives equal places. A finished kart returns its stored place instead, and
     * each such call adds 2 to its finishTimer.
     */
    int computePosition(int kart)
    {
        int position = 1;
        if(finished[kart])
        {
            finishTimer[kart] += 2;
            return finishPosition[kart];
        }
        for(int other = 1; other < kartSlots; other++)
        {
            if(kart != other)
            {
                if(finished[other])
                {
                    position++;
                }
                else if(lapsDone[kart] < lapsDone[other])
                {
                    position++;
                }
                else if(lapsDone[kart] == lapsDone[other])
                {
                    if(segment[kart] < segment[other])
                    {
                        position++;
                    }
                    else if(segment[kart] == segment[other] && forwardOffset[kart] < forwardOffset[other])
                    {
                        position++;
                    }
                }
            }
        }
        return position;
    }

    // mode 0 adds points and prize money, mode 1 returns the points, mode 2 the prize money.
    int awardPoints(int kart, int mode)
    {
        // Places 1 to 4 are worth 6, 4, 2 and 1 points and 250, 125, 75 and 50 money; later places
        // get nothing. In mode 0 an AI kart's money is halved after the prize is added, so an AI
        // winner holding 850 ends with 1100 >> 1 = 550, while the player keeps the full sum.
        int points = 0;
        int prize = 0;
        if(finishPosition[kart] == 1)
        {
            points = 6;
            prize = 250;
        }
        else if(finishPosition[kart] == 2)
        {
            points = 4;
            prize = 125;
        }
        else if(finishPosition[kart] == 3)
        {
            points = 2;
            prize = 75;
        }
        else if(finishPosition[kart] == 4)
        {
            points = 1;
            prize = 50;
        }
        if(mode == 0)
        {
            totalPoints[kart] += points;
            money[kart] += prize;
            if(kart != playerKart)
            {
                money[kart] = (short) (money[kart] >> 1);
            }
            return 0;
        }
        if(mode == 1)
        {
            return points;
        }
        if(mode == 2)
        {
            return prize;
        }
        return 0;
    }

    /**
     * Splits milliseconds into minutes, seconds and hundredths and joins the parts from firstPart
     * to lastPart (1 minutes, 2 seconds, 3 hundredths) with colons; seconds and hundredths get two
     * digits, minutes are not padded. 83456 with parts 1 to 3 gives 1 minute, 23456 left, 23
     * seconds and 45 hundredths: 1:23:45. Anything over 999990, including the 999999 no-time mark,
     * prints as dashes.
     */
    String formatTime(long time, int firstPart, int lastPart)
    {
        if(time > 999990L)
        {
            return "--:--:--";
        }
        minutes = time / 60000L;
        long rest = time - minutes * 60000L;
        seconds = rest / 1000L;
        hundredths = (rest - seconds * 1000L) / 10L;
        minutesText = "" + minutes;
        timeText = "";
        if(seconds < 10L)
        {
            secondsText = "0" + seconds;
        }
        else
        {
            secondsText = "" + seconds;
        }
        if(hundredths < 10L)
        {
            hundredthsText = "0" + hundredths;
        }
        else
        {
            hundredthsText = "" + hundredths;
        }
        if(firstPart <= 1 & lastPart >= 1)
        {
            timeText = timeText + minutesText;
            if(lastPart > 1)
            {
                timeText = timeText + ":";
            }
        }
        if(firstPart <= 2 & lastPart >= 2)
        {
            timeText = timeText + secondsText;
            if(lastPart > 2)
            {
                timeText = timeText + ":";
            }
        }
        if(firstPart <= 3 & lastPart >= 3)
        {
            timeText = timeText + hundredthsText;
            if(lastPart > 3)
            {
                timeText = timeText + ":";
            }
        }
        return timeText;
    }

    // Moves a kart along the track; when rebuild is set the visible road window is regenerated around it.
    void advanceSegment(int kart, int step, boolean rebuild)
    {
        // Lap bookkeeping runs when the segment wraps past the last one. The first crossing, from
        // the grid, only starts the lap clock; later ones record lap and best times. A kart
        // finishes on the crossing that takes lapsDone past lapCount, the fourth crossing with 3
        // laps; it then stores its place, drops to 150 top speed, goes to the AI and scores.
        segment[kart] += step;
        if(segment[kart] > segmentCount - 1)
        {
            segment[kart] -= segmentCount;
            if(lapsDone[kart] > 0)
            {
                lapTime[kart] = eng.nowMs - lapStart[kart];
                if(lapTime[kart] < bestLap[kart])
                {
                    bestLap[kart] = (int) lapTime[kart];
                    if(bestLap[kart] < bestLapAll)
                    {
                        bestLapAll = bestLap[kart];
                        bestLapKart = kart;
                        hudDirty = true;
                    }
                }
            }
            lapStart[kart] = eng.nowMs;
            if(!finished[kart])
            {
                lapsDone[kart]++;
                if(lapsDone[kart] > lapCount)
                {
                    finishPosition[kart] = (short) computePosition(kart);
                    racePosition[kart] = finishPosition[kart];
                    kartAtPosition[finishPosition[kart]] = (short) kart;
                    topSpeed[kart] = 150;
                    autoDrive[kart] = 1;
                    finished[kart] = true;
                    hudDirty = true;
                    awardPoints(kart, 0);
                    if(finishPosition[kart] >= 7)
                    {
                        cameraMode = 2;
                        focusKart = playerKart;
                        autoDrive[focusKart] = 1;
                    }
                    allFinished = true;
                    for(int other = 1; other < kartSlots; other++)
                    {
                        allFinished &= finished[other];
                    }
                }
            }
            hudDirty = kart == focusKart | hudDirty;
        }
        if(segment[kart] < 0)
        {
            segment[kart] += segmentCount;
        }
        windowSegment = 0;
        // The window reaches further in the facing direction: facing forwards it fills slots
        // windowCenter - 2 to windowSize - 1, facing back slots 0 to windowCenter + 1. For segment
        // 50 facing forwards, windowStart is 48 and windowEnd 55, so visibleStart is 48 and
        // visibleEnd 54.
        if(rebuild)
        {
            if(direction[kart] == 1)
            {
                windowHigh = windowSize;
                windowLow = windowCenter - 2;
            }
            else
            {
                windowHigh = windowCenter + 2;
                windowLow = 0;
            }
            windowEnd = segment[kart] + windowHigh - windowCenter;
            windowStart = segment[kart] + windowLow - windowCenter;
            visibleStart = eng.mod(windowStart, segmentCount);
            visibleEnd = eng.mod(windowEnd - 1, segmentCount);
            windowIndex = windowCenter;
            // Forward pass: each slot's origin is the previous slot's origin moved segmentLength
            // along the previous slot's angle, divided by 128. The centre slot's origin comes out
            // where it was, and since every kart's posX and posZ are relative to its own segment,
            // the rebuild moves no kart.
            while(windowIndex < windowHigh)
            {
                windowSegment = segment[kart] + windowIndex - windowCenter;
                if(windowSegment < 0)
                {
                    windowSegment += segmentCount;
                }
                if(windowSegment > segmentCount - 1)
                {
                    windowSegment -= segmentCount;
                }
                segmentSlot[windowSegment] = (short) windowIndex;
                windowY[windowIndex] = segmentHeight[windowSegment];
                windowAngle[windowIndex] = segmentAngle[windowSegment];
                if(windowIndex > windowCenter)
                {
                    windowX[windowIndex] = (short) (windowX[windowIndex - 1] + (segmentLength[windowIndex] * eng.sin(windowAngle[windowIndex - 1]) >> 7));
                    windowZ[windowIndex] = (short) (windowZ[windowIndex - 1] + (segmentLength[windowIndex] * eng.cos(windowAngle[windowIndex - 1]) >> 7));
                }
                int vertexBase = verticesPerSegment * windowIndex;
                // Forward faces are stored from the far end down, slot w at 8 * (12 - w), so the
                // farthest segment's faces come first and nearer ones are drawn over them. The
                // last slot gets no faces, having no next slot to join.
                int faceBase = facesPerSegment * (windowSize - windowIndex - 1 + windowCenter);
                vertexNumber = 1;
                while(vertexNumber < verticesPerSegment)
                {
                    vertexSlot = vertexNumber + vertexBase;
                    meshes[roadMesh].localX[vertexSlot] = (short) (roadVertexX[windowSegment][vertexNumber] + windowX[windowIndex]);
                    meshes[roadMesh].localY[vertexSlot] = (short) (roadVertexY[windowSegment][vertexNumber] + windowY[windowIndex]);
                    meshes[roadMesh].localZ[vertexSlot] = (short) (roadVertexZ[windowSegment][vertexNumber] + windowZ[windowIndex]);
                    meshes[roadMesh].active[vertexSlot] = true;
                    vertexNumber++;
                }
                if(windowIndex < windowSize - 1)
                {
                    faceNumber = 1;
                    while(faceNumber < facesPerSegment)
                    {
                        faceSlot = faceNumber + faceBase;
                        meshes[roadMesh].faces[faceSlot][0] = faceType[windowSegment][faceNumber];
                        meshes[roadMesh].faces[faceSlot][1] = (short) (vertexBase + faceVertexA[windowSegment][faceNumber]);
                        meshes[roadMesh].faces[faceSlot][2] = (short) (vertexBase + faceVertexB[windowSegment][faceNumber]);
                        meshes[roadMesh].faces[faceSlot][3] = (short) (vertexBase + faceVertexC[windowSegment][faceNumber]);
                        meshes[roadMesh].faces[faceSlot][4] = (short) (vertexBase + faceVertexD[windowSegment][faceNumber]);
                        meshes[roadMesh].faces[faceSlot][5] = faceColor[windowSegment][faceNumber];
                        meshes[roadMesh].faces[faceSlot][6] = faceFrame[windowSegment][faceNumber];
                        faceNumber++;
                    }
                }
                windowIndex++;
            }
            // For the followed kart, curveDirection compares the angle at the far end of the
            // window with the centre angle, or with the slot before the far end during a preview.
            // A jump across 0/360 keeps the sign of the short turn: 30 to 50 gives -20, and 350 to
            // 10 gives -340. Negative values show >>> on the HUD.
            if(kart == focusKart)
            {
                curveDirection = 0;
                if(previewMode)
                {
                    curveEnd = eng.mod(windowAngle[windowHigh - 1], 360);
                    curveStart = eng.mod(windowAngle[windowHigh - 2], 360);
                }
                else
                {
                    curveEnd = eng.mod(windowAngle[windowHigh - 1], 360);
                    curveStart = eng.mod(windowAngle[windowCenter], 360);
                }
                if(eng.abs(curveEnd - curveStart) > 180)
                {
                    if(curveStart > 270 & curveEnd < 90)
                    {
                        curveDirection = -eng.abs(curveEnd - curveStart);
                    }
                    else if(curveEnd > 270 & curveStart < 90)
                    {
                        curveDirection = eng.abs(curveEnd - curveStart);
                    }
                }
                else if(curveStart < curveEnd)
                {
                    curveDirection = -eng.abs(curveEnd - curveStart);
                }
                else if(curveStart > curveEnd)
                {
                    curveDirection = eng.abs(curveEnd - curveStart);
                }
            }
            // Slots above windowHigh and below windowLow are blanked, so faces and vertices left
            // from an earlier window or the other facing are not drawn.
            faceNumber = facesPerSegment * windowHigh;
            while(faceNumber < facesPerSegment * windowSize)
            {
                meshes[roadMesh].faces[faceNumber][0] = -1;
                faceNumber++;
            }
            vertexNumber = verticesPerSegment * windowHigh;
            while(vertexNumber < verticesPerSegment * windowSize)
            {
                meshes[roadMesh].active[vertexNumber] = false;
                vertexNumber++;
            }
            // Backward pass: each slot's origin is the next slot's origin moved back along this
            // slot's angle. Faces go to 8 * (w - 1), so lower slots, the farther ones when looking
            // backwards, come first.
            windowIndex = windowCenter;
            while(windowIndex > windowLow)
            {
                windowSegment = segment[kart] + windowIndex - windowCenter;
                if(windowSegment < 0)
                {
                    windowSegment += segmentCount;
                }
                if(windowSegment > segmentCount - 1)
                {
                    windowSegment -= segmentCount;
                }
                segmentSlot[windowSegment] = (short) windowIndex;
                windowY[windowIndex] = segmentHeight[windowSegment];
                windowAngle[windowIndex] = segmentAngle[windowSegment];
                windowX[windowIndex] = (short) (windowX[windowIndex + 1] - (segmentLength[windowIndex] * eng.sin(windowAngle[windowIndex]) >> 7));
                windowZ[windowIndex] = (short) (windowZ[windowIndex + 1] - (segmentLength[windowIndex] * eng.cos(windowAngle[windowIndex]) >> 7));
                int vertexBase = verticesPerSegment * windowIndex;
                int faceBase = facesPerSegment * (windowIndex - 1);
                vertexNumber = 1;
                while(vertexNumber < verticesPerSegment)
                {
                    vertexSlot = vertexNumber + vertexBase;
                    meshes[roadMesh].localX[vertexSlot] = (short) (roadVertexX[windowSegment][vertexNumber] + windowX[windowIndex]);
                    meshes[roadMesh].localY[vertexSlot] = (short) (roadVertexY[windowSegment][vertexNumber] + windowY[windowIndex]);
                    meshes[roadMesh].localZ[vertexSlot] = (short) (roadVertexZ[windowSegment][vertexNumber] + windowZ[windowIndex]);
                    meshes[roadMesh].active[vertexSlot] = true;
                    vertexNumber++;
                }
                faceNumber = 1;
                while(faceNumber < facesPerSegment)
                {
                    faceSlot = faceNumber + faceBase;
                    meshes[roadMesh].faces[faceSlot][0] = faceType[windowSegment][faceNumber];
                    meshes[roadMesh].faces[faceSlot][1] = (short) (vertexBase + faceVertexA[windowSegment][faceNumber]);
                    meshes[roadMesh].faces[faceSlot][2] = (short) (vertexBase + faceVertexB[windowSegment][faceNumber]);
                    meshes[roadMesh].faces[faceSlot][3] = (short) (vertexBase + faceVertexC[windowSegment][faceNumber]);
                    meshes[roadMesh].faces[faceSlot][4] = (short) (vertexBase + faceVertexD[windowSegment][faceNumber]);
                    meshes[roadMesh].faces[faceSlot][5] = faceColor[windowSegment][faceNumber];
                    meshes[roadMesh].faces[faceSlot][6] = faceFrame[windowSegment][faceNumber];
                    faceNumber++;
                }
                windowIndex--;
            }
            faceNumber = 0;
            while(faceNumber < facesPerSegment * windowLow)
            {
                meshes[roadMesh].faces[faceNumber][0] = -1;
                faceNumber++;
            }
            vertexNumber = 0;
            while(vertexNumber < verticesPerSegment * windowLow)
            {
                meshes[roadMesh].active[vertexNumber] = false;
                vertexNumber++;
            }
        }
        // slot is refreshed even without a rebuild, from the segmentSlot mapping the last rebuild
        // left.
        slot[kart] = segmentSlot[segment[kart]];
    }

    /**
     * Chooses one of six scenes by mod(track, 6) + 1. It loads the backdrop into slot 80, the bank
     * texture into slot 22 and the roadside object sprites into slot 25, which the road faces and
     * drawSky refer to by those numbers. Scene 5 sets both bank ranges to 0.
     */
    void loadScenery(int track)
    {
        int scene = eng.mod(track, 6) + 1;
        int backdrop = 0;
        int grass = 0;
        int objects = 1;
        leftBankRange = 3;
        rightBankRange = 3;
        if(scene == 1)
        {
            skyColor = eng.rgb(180, 205, 255);
            backdrop = 1;
            grass = 1;
        }
        if(scene == 2)
        {
            skyColor = eng.rgb(59, 84, 92);
            backdrop = 2;
            grass = 6;
        }
        if(scene == 3)
        {
            skyColor = eng.rgb(90, 140, 189);
            backdrop = 4;
            grass = 4;
            objects = 2;
        }
        if(scene == 4)
        {
            skyColor = eng.rgb(71, 71, 86);
            backdrop = 4;
            grass = 4;
            objects = 3;
        }
        if(scene == 5)
        {
            skyColor = eng.rgb(180, 205, 255);
            backdrop = 5;
            grass = 5;
            objects = 3;
            leftBankRange = 0;
            rightBankRange = 0;
        }
        if(scene == 6)
        {
            skyColor = eng.rgb(90, 140, 189);
            backdrop = 6;
            grass = 3;
            objects = 2;
        }
        eng.loadImage(80, "/pics/fondo_01/back_0" + backdrop);
        eng.loadImage(22, "/pics/fondo_01/grasstex" + grass);
        eng.loadImage(25, "/pics/fondo_01/obj_0" + objects);
        eng.loadFrames(25, "/pics/fondo_01/obj_0" + objects, 30);
    }

    /**
     * Shows the player's kart on a floor of three flat quads while a second kart, two numbers
     * further round (kart 3 brings kart 5, kart 6 brings kart 2), drives past behind it. Only the
     * player's picture is loaded, into slot 10, and the camera scale and clip box are set for the
     * small scene.
     */
    void initGarage()
    {
        eng.images[3] = null;
        eng.images[4] = null;
        eng.images[10] = null;
        eng.images[11] = null;
        eng.images[12] = null;
        eng.images[13] = null;
        eng.images[14] = null;
        eng.images[15] = null;
        System.gc();
        loadKartImages(true);
        extraKart = eng.mod(1 + playerKart, kartSlots - 1) + 1;
        resetKart(playerKart, false, true);
        resetKart(extraKart, false, true);
        worldX[extraKart] = 3000;
        worldY[extraKart] = 0;
        worldZ[extraKart] = -2000;
        heading[extraKart] = -360;
        topSpeed[extraKart] = (short) (300 + eng.randomInt(10) * 10);
        meshes[meshIndex[extraKart]].angle = -90;
        // Vertex 0 of the stage stays at the origin. The three quads are 2000, 600 and 4000 wide
        // and 1000 deep, all at height 0.
        createMesh(stageMesh, 12, 3);
        setVertex(stageMesh, 1, 1000, 0, -500);
        setVertex(stageMesh, 2, -1000, 0, -500);
        setVertex(stageMesh, 3, -1000, 0, 500);
        setVertex(stageMesh, 4, 1000, 0, 500);
        setVertex(stageMesh, 5, 300, 0, -500);
        setVertex(stageMesh, 6, -300, 0, -500);
        setVertex(stageMesh, 7, -300, 0, 500);
        setVertex(stageMesh, 8, 300, 0, 500);
        setVertex(stageMesh, 9, 2000, 0, -500);
        setVertex(stageMesh, 10, -2000, 0, -500);
        setVertex(stageMesh, 11, -2000, 0, 500);
        setVertex(stageMesh, 12, 2000, 0, 500);
        setFace(stageMesh, 0, 0, 2, 3, 4, 1, highlightColor, 1);
        setFace(stageMesh, 1, 0, 6, 7, 8, 5, highlightColor, 1);
        setFace(stageMesh, 2, 0, 10, 11, 12, 9, highlightColor, 1);
        nearClip = -1300;
        farClip = 20000;
        eng.horizonY = eng.height - 45;
        eng.scaleX = 3500;
        eng.scaleY = 3500;
        clipRight = eng.viewCenterX + eng.width * 9;
        clipBottom = eng.horizonY + eng.height * 8;
        clipLeft = eng.viewCenterX - eng.width * 9;
        clipTop = eng.horizonY - eng.height * 8;
        worldX[playerKart] = 0;
        worldY[playerKart] = 0;
        worldZ[playerKart] = 0;
        heading[playerKart] = 0;
        meshes[stageMesh].posX = 0;
        meshes[stageMesh].posY = 0;
        meshes[stageMesh].posZ = 0;
        selection = 0;
        // The camera angles start 15 and 30 degrees past the target, so the first frames swing
        // into place.
        cameraAngleTarget = selection * 90 + 15;
        cameraAngle = cameraAngleTarget + 15;
        cameraAngleSmooth = cameraAngle + 15;
        sparkleTimer = 0;
        for(int i = 0; !eng.isPlaying(1) & eng.volume > 0 & i < 10; i++)
        {
            eng.playSound(1, 1, eng.volume, 100);
            sleep(100);
        }
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Draws sparkleTimer random crosses in the sparkle box, the i-th with arms of length i, in a
     * grey of sparkleTimer * 64 capped at 255, then counts down. It stops at -1, which is what
     * screens wait for before leaving; the countdown only moves on frames that redraw.
     */
    void drawSparkles()
    {
        if(sparkleTimer < 0)
        {
            return;
        }
        shade = sparkleTimer << 6;
        if(shade > 255)
        {
            shade = 255;
        }
        eng.graphics.setColor(shade, shade, shade);
        for(int i = 1; i <= sparkleTimer; i++)
        {
            sparkleSize = i;
            drawX = sparkleX + eng.randomInt(sparkleWidth);
            drawY = sparkleY + eng.randomInt(sparkleHeight);
            eng.graphics.drawLine(drawX - sparkleSize, drawY, drawX + sparkleSize, drawY);
            eng.graphics.drawLine(drawX, drawY - sparkleSize, drawX, drawY + sparkleSize);
        }
        sparkleTimer--;
    }

    /**
     * Centres a box of the given size on x, y and sets the timer to half the duration, so a
     * duration of 8 draws 4, 3, 2, 1 and 0 crosses on successive redraws before the timer reaches
     * -1.
     */
    void startSparkles(int x, int y, int width, int height, int duration)
    {
        sparkleWidth = width;
        sparkleHeight = height;
        sparkleX = x - (sparkleWidth >> 1);
        sparkleY = y - (sparkleHeight >> 1);
        sparkleTimer = duration >> 1;
    }

    /**
     * Price of the next level of upgrade 0 to 3: a base of 70, 80, 100 or 120 plus 5 per race
     * done, so upgrade 2 after three races costs 115. Any other number costs 0.
     */
    int upgradeCost(int part)
    {
        int cost = 0;
        if(part == 0)
        {
            cost = 70 + 5 * raceIndex;
        }
        if(part == 1)
        {
            cost = 80 + 5 * raceIndex;
        }
        if(part == 2)
        {
            cost = 100 + 5 * raceIndex;
        }
        if(part == 3)
        {
            cost = 120 + 5 * raceIndex;
        }
        return cost;
    }

    /**
     * The camera circles the player's kart at 13 times the sine and cosine of cameraAngle, turned
     * to look inwards, and each of the four upgrades has a camera angle of selection * 90 + 15 and
     * an arrow target on the kart. Fire buys a level when money covers the price and the level is
     * below 6. The soft key leaves after the sparkle, freeing the road mesh and track pictures and
     * setting newTrack to 1 before state 3.
     */
    void garage()
    {
        if(canvas.stateInit == 0)
        {
            initGarage();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            itemX = 5;
            itemY = 9;
            // Texts slide in from the side by twice the angle still to turn, so they settle as the
            // camera does.
            rotationStep = eng.abs(cameraAngleTarget - cameraAngle) << 1;
            upgradeLevel = 0;
            eng.graphics.setClip(0, eng.horizonY - 55, eng.width, 70);
            drawScenery();
            selectorX = eng.centerX + eng.mod(cameraAngle << 10, 5) - 2;
            eng.graphics.setClip(0, 0, eng.width, eng.lineHeight * 3);
            eng.graphics.setColor(150, 150, 150);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setClip(0, eng.horizonY + 15, eng.width, eng.height - (eng.horizonY + 10));
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            posX[0] = 13 * eng.sin(cameraAngle);
            posY[0] = 430;
            posZ[0] = 13 * eng.cos(cameraAngle);
            yaw[0] = eng.mod(-cameraAngle - 180, 360);
            setupCamera();
            // The passing kart moves along x by its topSpeed each frame. Once past 3000 it
            // restarts 6000 to the left with a fresh speed of 300 plus randomInt(10) * 10.
            if(worldX[extraKart] > 3000)
            {
                worldY[extraKart] = 0;
                worldZ[extraKart] = -2000;
                heading[extraKart] = -360;
                worldX[extraKart] -= 6000;
                topSpeed[extraKart] = (short) (300 + eng.randomInt(10) * 10);
                meshes[meshIndex[extraKart]].angle = -90;
            }
            worldX[extraKart] += topSpeed[extraKart];
            placeKart(meshIndex[extraKart], extraKart, 0, spriteImage[extraKart]);
            queueMesh(meshIndex[extraKart], false);
            drawMesh(meshIndex[extraKart]);
            queueMesh(stageMesh, true);
            drawMesh(stageMesh);
            placeKart(meshIndex[playerKart], playerKart, 0, spriteImage[playerKart]);
            queueMesh(meshIndex[playerKart], false);
            drawMesh(meshIndex[playerKart]);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            price = upgradeCost(selection);
            upgradeLevel = upgrades[playerKart][selection];
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.graphics.setColor(textColor);
            eng.drawString(0, 5, 5 + eng.fontAscent + eng.lineHeight, texts[41 + playerKart], 1);
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, 5, 2 + eng.fontAscent, texts[17], 1);
            eng.graphics.setColor(0);
            eng.drawString(0, eng.width - 5, 5 + eng.fontAscent + eng.lineHeight, texts[24] + ":" + money[playerKart], -1);
            eng.drawString(0, 5 - rotationStep, eng.centerY - eng.fontAscent, texts[selection + 18], 1);
            eng.drawString(0, eng.width - 5 + rotationStep, eng.centerY + eng.fontAscent, texts[26] + ":" + price, -1);
            itemY = 9;
            itemY += 88;
            itemY += eng.lineHeight;
            if(selection == 0)
            {
                arrowTargetX = eng.centerX - 5;
                arrowTargetY = -15 + eng.horizonY + 45;
            }
            else if(selection == 1)
            {
                arrowTargetX = eng.centerX - 15;
                arrowTargetY = -8 + eng.horizonY + 45;
            }
            else if(selection == 2)
            {
                arrowTargetX = eng.centerX;
                arrowTargetY = -7 + eng.horizonY + 45;
            }
            else if(selection == 3)
            {
                arrowTargetX = eng.centerX - 3;
                arrowTargetY = -4 + eng.horizonY + 45;
            }
            arrowX += arrowTargetX - arrowX >> 1;
            arrowY += arrowTargetY - arrowY >> 1;
            eng.graphics.setColor(highlightColor);
            // The level bar is level * 8 + 1 pixels wide, so the top level 6 fills the 49-pixel
            // frame drawn next.
            eng.drawPrimitive(2, (eng.centerX >> 1) + 10, eng.centerY + 16, (upgradeLevel << 3) + 1, 9);
            eng.graphics.setColor(textColor);
            eng.drawPrimitive(1, (eng.centerX >> 1) + 10, eng.centerY + 16, 49, 9);
            eng.drawPrimitive(0, (eng.centerX >> 1) + 10, eng.centerY + 20, eng.centerX >> 1, eng.centerY + 20);
            eng.drawPrimitive(0, eng.centerX >> 1, eng.centerY + 20, eng.centerX >> 1, arrowY);
            eng.drawPrimitive(0, eng.centerX >> 1, arrowY, arrowX, arrowY);
            eng.drawPrimitive(1, arrowX, arrowY - 3, 7, 7);
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
            if(money[playerKart] >= price)
            {
                eng.graphics.setColor(highlightColor);
            }
            else
            {
                eng.graphics.setColor(eng.rgb(100, 100, 100));
            }
            eng.drawString(0, 5, eng.height - eng.lineHeight, texts[25], 1);
            drawSparkles();
        }
        if(eng.canvas.isKeyDown(Canvas.KEY_NUM2) | eng.canvas.upPressed() || eng.canvas.leftPressed())
        {
            canvas.clearKeys();
            selection--;
            if(selection < 0)
            {
                // Wrapping the selection turns the camera by a full turn so it keeps rotating in
                // the same direction.
                cameraAngle += 360;
                selection = 3;
            }
        }
        if(eng.canvas.isKeyDown(Canvas.KEY_NUM6) | eng.canvas.downPressed() | eng.canvas.rightPressed())
        {
            canvas.clearKeys();
            selection++;
            if(selection > 3)
            {
                cameraAngle -= 360;
                selection = 0;
            }
        }
        if(eng.canvas.firePressed())
        {
            canvas.clearKeys();
            if(money[playerKart] >= price & upgrades[playerKart][selection] < 6)
            {
                startSparkles(15, eng.height - eng.lineHeight, 30, 15, 8);
                money[playerKart] -= price;
                upgrades[playerKart][selection]++;
            }
        }
        if(sparkleTimer <= 0 && eng.canvas.isKeyDown(canvas.softKey))
        {
            canvas.clearKeys();
            startSparkles(eng.width - 15, eng.height - eng.lineHeight, 30, 15, 8);
            screenDone = 1;
        }
        if(screenDone == 1 && sparkleTimer < 0)
        {
            meshes[roadMesh] = null;
            eng.images[80] = null;
            eng.images[22] = null;
            eng.images[25] = null;
            eng.images[10] = null;
            System.gc();
            canvas.state = 3;
            canvas.transition = 1;
            canvas.stateInit = 0;
            newTrack = 1;
        }
        cameraAngleTarget = selection * 90 + 15;
        // cameraAngle eases a quarter of the way plus one degree per frame, and cameraAngleSmooth
        // follows it the same way.
        cameraAngle += (cameraAngleTarget - cameraAngle >> 2) + eng.sign(cameraAngleTarget - cameraAngle);
        cameraAngleSmooth += (cameraAngle - cameraAngleSmooth >> 2) + eng.sign(cameraAngle - cameraAngleSmooth);
        eng.waitFrame(150);
    }

    /**
     * Loads a separate picture for each of the six karts and resets them with their own sprites,
     * then puts the camera far out at (-5000, 1000, -5000); zoomShift 2 makes kartSelect ease it
     * in by a quarter per frame.
     */
    void initKartSelect()
    {
        eng.images[3] = null;
        eng.images[4] = null;
        System.gc();
        fadeLevel = 65025;
        sparkleTimer = 0;
        loadKartImages(false);
        for(int i = 1; i < kartSlots; i++)
        {
            resetKart(i, false, false);
        }
        nearClip = 1000;
        farClip = 20000;
        eng.horizonY = eng.height - 45;
        eng.scaleX = 3500;
        eng.scaleY = 3500;
        zoomShift = 2;
        selection = 0;
        cameraAngleTarget = selection * 45 + 90 + 30;
        cameraAngle = cameraAngleTarget;
        cameraAngleSmooth = cameraAngle;
        posX[0] = -5000;
        posY[0] = 1000;
        posZ[0] = -5000;
        yaw[0] = eng.mod(cameraAngle + 180, 360);
        clipRight = eng.viewCenterX + eng.width * 9;
        clipBottom = eng.horizonY + eng.height * 8;
        clipLeft = eng.viewCenterX - eng.width * 9;
        clipTop = eng.horizonY - eng.height * 8;
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Starts the controls screen on its first row with no key capture pending.
     */
    void initControls()
    {
        eng.horizonY = eng.centerY + 10;
        slideOffset = 0;
        sparkleTimer = 0;
        controlRow = 1;
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Lists the five bindings. Fire or 5 arms a capture, and the next key pressed becomes the
     * binding of the highlighted row (accelerate, brake, left, right, action), named by
     * Canvas.getKeyName. Pound, star or the soft key save the bindings and return to state 13 once
     * the sparkle ends.
     */
    void controls()
    {
        if(canvas.stateInit == 0)
        {
            initControls();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            eng.graphics.setColor(50, 50, 50);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            if(eng.images[3] != null)
            {
                eng.drawImage(3, eng.centerX, eng.centerY, eng.anchorCenter);
            }
            eng.graphics.setClip(0, eng.horizonY - 45 + (slideOffset >> 1), eng.width, 66 - slideOffset);
            drawScenery();
            eng.graphics.setColor(panelColor);
            eng.drawPrimitive(1, -1, eng.horizonY - 44 + (slideOffset >> 1), eng.width + 2, 65 - slideOffset);
            eng.graphics.setColor(textColor);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.drawString(0, 5 + slideOffset, eng.horizonY - 55, texts[37], 1);
            int y = eng.horizonY - 47 + (slideOffset >> 1) + eng.lineHeight;
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            for(int row = 0; row < 5; row++)
            {
                if(row + 1 == controlRow)
                {
                    eng.graphics.setColor(255, 155, 155);
                    eng.drawPrimitive(2, 5, y - eng.fontAscent, eng.width - 10, eng.lineHeight);
                }
                eng.graphics.setColor(textColor);
                if(row + 1 == controlRow & awaitingKey)
                {
                    eng.drawString(0, eng.centerX, y, texts[32 + row] + ": ???", 0);
                }
                else
                {
                    eng.drawString(0, eng.centerX, y, texts[32 + row] + ":" + eng.keyNames[row + 1], 0);
                }
                y += 13;
            }
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
            drawSparkles();
        }
        // The capture runs before the row navigation and clears the keys, so a captured up or down
        // key is not also taken as a row move.
        if(canvas.lastKey() != 0 & awaitingKey)
        {
            if(controlRow == 1)
            {
                eng.keyAccelerate = canvas.lastKey();
                eng.keyNames[controlRow] = canvas.getKeyName(eng.keyAccelerate);
            }
            if(controlRow == 2)
            {
                eng.keyBrake = canvas.lastKey();
                eng.keyNames[controlRow] = canvas.getKeyName(eng.keyBrake);
            }
            if(controlRow == 3)
            {
                eng.keyLeft = canvas.lastKey();
                eng.keyNames[controlRow] = canvas.getKeyName(eng.keyLeft);
            }
            if(controlRow == 4)
            {
                eng.keyRight = canvas.lastKey();
                eng.keyNames[controlRow] = canvas.getKeyName(eng.keyRight);
            }
            if(controlRow == 5)
            {
                eng.keyAction = canvas.lastKey();
                eng.keyNames[controlRow] = canvas.getKeyName(eng.keyAction);
            }
            canvas.clearKeys();
            awaitingKey = false;
        }
        if(eng.canvas.isKeyDown(Canvas.KEY_NUM2) | eng.canvas.upPressed())
        {
            controlRow--;
            if(controlRow < 1)
            {
                controlRow = 5;
            }
            canvas.clearKeys();
        }
        else if(eng.canvas.isKeyDown(Canvas.KEY_NUM6) | eng.canvas.downPressed())
        {
            controlRow++;
            if(controlRow > 5)
            {
                controlRow = 1;
            }
            canvas.clearKeys();
        }
        if(eng.canvas.firePressed() | eng.canvas.isKeyDown(Canvas.KEY_NUM5))
        {
            awaitingKey = true;
            canvas.clearKeys();
        }
        if(sparkleTimer <= 0)
        {
            if(eng.canvas.isKeyDown(Canvas.KEY_POUND) | eng.canvas.isKeyDown(Canvas.KEY_STAR) | eng.canvas.isKeyDown(canvas.softKey))
            {
                eng.saveKeys();
                startSparkles(eng.width - 15, eng.height - eng.lineHeight, 30, 15, 8);
                screenDone = 1;
                canvas.clearKeys();
            }
        }
        if(sparkleTimer < 0 && screenDone == 1)
        {
            canvas.state = 13;
            canvas.transition = 1;
            canvas.stateInit = 0;
        }
        eng.waitFrame(100);
    }

    /**
     * Shows the six karts on a ring, 60 degrees apart, and turns the camera to the selected one.
     * Input and the upgrade bars are only active once the zoom-in has settled and zoomShift is 0.
     * A kart's price is the sum of upgradeCost times level over its four upgrades; it can be taken
     * only when its money is strictly above that price, which is then deducted.
     */
    void kartSelect()
    {
        if(canvas.stateInit == 0)
        {
            initKartSelect();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            upgradeLevel = 0;
            itemX = 5;
            itemY = 7;
            rotationStep = eng.abs(cameraAngleTarget - cameraAngle) << 1;
            eng.graphics.setClip(0, 0, eng.width, eng.width);
            drawScenery();
            eng.graphics.setClip(0, eng.horizonY + 15, eng.width, eng.height - (eng.horizonY + 10));
            eng.graphics.setColor(150, 150, 150);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            // While zoomShift is 2 the camera closes a quarter of the distance per frame. Once the
            // remaining x gap divided by 128 is 0, the shift drops to 0 and the camera snaps onto
            // its target.
            posX[0] += 9 * eng.sin(-cameraAngle) - posX[0] >> zoomShift;
            posY[0] += 530 - posY[0] >> zoomShift;
            posZ[0] += 9 * eng.cos(-cameraAngle) - posZ[0] >> zoomShift;
            if(9 * eng.sin(-cameraAngle) - posX[0] >> 7 == 0)
            {
                zoomShift = 0;
            }
            yaw[0] = eng.mod(cameraAngle + 180, 360);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, itemX, itemY, texts[14], 1);
            itemY += 2;
            drawBadge(selection + 1, eng.width - 16, itemY);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            setupCamera();
            int angle = 0;
            for(int kart = 1; kart < kartSlots; kart++)
            {
                angle += 360 / (kartSlots - 1);
                worldX[kart] = eng.cos(angle) * 5;
                worldY[kart] = 0;
                worldZ[kart] = eng.sin(angle) * 5;
                // Headings are in quarter degrees, so the ring angle plus 75 is shifted left by 2.
                heading[kart] = angle + 75 << 2;
                placeKartFront(meshIndex[kart], kart, 0, spriteImage[kart]);
                queueMesh(meshIndex[kart], false);
                drawMesh(meshIndex[kart]);
            }
            itemY = (eng.centerY >> 1) - 15;
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            if(zoomShift == 0)
            {
                for(int part = 0; part < 4; part++)
                {
                    eng.saveClip();
                    eng.graphics.setClip(0, 0, eng.width, eng.height);
                    int barX = eng.width - 53 + (rotationStep << 1);
                    eng.graphics.setColor(highlightColor);
                    eng.drawPrimitive(2, barX, itemY, upgrades[selection + 1][part] << 3, 9);
                    eng.graphics.setColor(textColor);
                    eng.drawPrimitive(1, barX, itemY, 49, 9);
                    eng.graphics.setColor(0);
                    eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    eng.drawString(0, itemX - rotationStep * (part + 1) - 2, itemY + eng.fontAscent, texts[part + 18], 1);
                    itemY += 15;
                    eng.restoreClip();
                }
            }
            eng.graphics.setColor(0);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.graphics.setColor(highlightColor);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawString(0, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, eng.width - 5, itemY + 8, texts[42 + selection], -1);
            eng.graphics.setColor(textColor);
            eng.drawString(0, 5, itemY + 8, texts[26] + ":" + price, 1);
            eng.drawString(0, 5, eng.height - eng.lineHeight, texts[24] + ":" + money[selection + 1], 1);
            drawSparkles();
        }
        if(zoomShift == 0)
        {
            // Right and 8 step the selection down, and left and 2 step it up, matching the way the
            // ring turns.
            if(eng.canvas.isKeyDown(Canvas.KEY_NUM8) | eng.canvas.rightPressed())
            {
                canvas.clearKeys();
                selection--;
                if(selection < 0)
                {
                    cameraAngle += 360;
                    selection = kartSlots - 2;
                }
            }
            if(eng.canvas.isKeyDown(Canvas.KEY_NUM2) | eng.canvas.leftPressed())
            {
                canvas.clearKeys();
                selection++;
                if(selection > kartSlots - 2)
                {
                    cameraAngle -= 360;
                    selection = 0;
                }
            }
        }
        price = 0;
        for(int part = 0; part < 4; part++)
        {
            price += upgradeCost(part) * upgrades[selection + 1][part];
        }
        // The | joins only the two key tests, so either key confirms once the sparkle has ended
        // and the money check passes.
        if(sparkleTimer <= 0 && money[selection + 1] > price && eng.canvas.isKeyDown(canvas.softKey) | eng.canvas.firePressed())
        {
            eng.canvas.clearKeys();
            startSparkles(eng.width - 15, eng.height - eng.lineHeight, 30, 15, 8);
            playerKart = selection + 1;
            money[playerKart] -= price;
            screenDone = 1;
        }
        if(screenDone == 1 && sparkleTimer < 0)
        {
            // A single race goes to state 5 and keeps newTrack at 0; cups go to state 3 with
            // newTrack 1.
            if(raceCount == 1)
            {
                canvas.state = 5;
            }
            else
            {
                canvas.state = 3;
            }
            playerHandicap = 0;
            // Choosing kart 1 sets playerHandicap, which adds 1 to every AI kart's speed gain.
            if(playerKart == 1)
            {
                playerHandicap = 1;
            }
            canvas.transition = 1;
            canvas.stateInit = 0;
            eng.images[10] = null;
            eng.images[11] = null;
            eng.images[12] = null;
            eng.images[13] = null;
            eng.images[14] = null;
            eng.images[15] = null;
            System.gc();
            if(raceCount == 1)
            {
                newTrack = 0;
            }
            else
            {
                newTrack = 1;
            }
        }
        cameraAngleTarget = selection * (360 / (kartSlots - 1)) + 90 + 60;
        cameraAngle += (cameraAngleTarget - cameraAngle >> 2) + eng.sign(cameraAngleTarget - cameraAngle);
        cameraAngleSmooth += (cameraAngle - cameraAngleSmooth >> 2) + eng.sign(cameraAngle - cameraAngleSmooth);
        eng.waitFrame(150);
    }

    /**
     * Returns a kart to the grid: clears laps and times and builds its billboard mesh (origin, a
     * top point at 200 and a foot at -50, joined by one type 9 face). It then hands the kart to
     * the AI, places it by grid slot and aligns its heading with its segment.
     */
    void resetKart(int kart, boolean newUpgrades, boolean sharedSprite)
    {
        lapsDone[kart] = 0;
        visible[kart] = false;
        meshIndex[kart] = (short) (3 + kart);
        if(!sharedSprite)
        {
            spriteImage[kart] = (short) (9 + kart);
        }
        else
        {
            spriteImage[kart] = 10;
        }
        finished[kart] = false;
        finishTimer[kart] = 0;
        lapTime[kart] = 999999L;
        bestLap[kart] = 999999;
        lapStart[kart] = 0L;
        createMesh(meshIndex[kart], 2, 1);
        setVertex(meshIndex[kart], 1, 0, 200, 0);
        setVertex(meshIndex[kart], 2, 0, -50, 0);
        setFace(meshIndex[kart], 0, 9, 1, 2, 1, 2, 10, 1);
        autoDrive[kart] = 1;
        // the player always starts from the grid slot of kart 1
        int gridSlot;
        if(kart == 1)
        {
            gridSlot = playerKart;
        }
        else if(playerKart == kart)
        {
            gridSlot = 1;
        }
        else
        {
            gridSlot = kart;
        }
        // Grid slots 1 to 6 start on segments 90 to 93, with slots 2 and 3 sharing 91 and slots 4
        // and 5 sharing 92. Odd slots sit at lateral -51200 and forward 128000, even slots at
        // lateral 51200 and forward 0.
        segment[kart] = (short) ((gridSlot >> 1) + (segmentCount - 10));
        trackAngle = -segmentAngle[segment[kart]];
        trackCos = eng.cos(trackAngle);
        trackSin = eng.sin(trackAngle);
        setLocalPosition(kart, 400 - 800 * (gridSlot % 2) << 7, 1000 * (gridSlot % 2) << 7);
        direction[kart] = 1;
        advanceSegment(kart, 0, false);
        // headingFine is the segment angle shifted left by 6, so heading becomes the angle times 4
        // in quarter degrees.
        headingFine[kart] = -(segmentAngle[segment[kart]] << 6);
        heading[kart] = headingFine[kart] >> 4;
        smoothHeading[kart] = heading[kart];
        speed[kart] = 0;
        previousSpeed[kart] = 0;
        steering[kart] = 0;
        finishPosition[kart] = 0;
        topSpeed[kart] = 450;
        // New upgrades start every part at level 1. Karts other than 1 then gain four random
        // levels, and kart 1 gets a fixed 2, 2, 3, 2.
        if(newUpgrades)
        {
            upgrades[kart][0] = 1;
            upgrades[kart][1] = 1;
            upgrades[kart][2] = 1;
            upgrades[kart][3] = 1;
            if(kart != 1)
            {
                for(int i = 0; i < 4; i++)
                {
                    upgrades[kart][eng.randomInt(4)]++;
                }
            }
            else
            {
                upgrades[kart][0] = 2;
                upgrades[kart][1] = 2;
                upgrades[kart][2] = 3;
                upgrades[kart][3] = 2;
            }
        }
        drawList[kart] = (short) kart;
    }

    /**
     * Fills the sky and lays the backdrop three times around skyScroll, one tile ending and one
     * starting there plus one a tile further right, so the picture repeats as the scroll wraps at
     * the image width.
     */
    void drawScenery()
    {
        eng.graphics.setColor(skyColor);
        eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
        skyScroll = eng.mod(-cameraAngle, eng.imageWidth(80));
        eng.drawImage(80, skyScroll, eng.horizonY + 23, eng.anchorBottomLeft);
        eng.drawImage(80, skyScroll, eng.horizonY + 23, eng.anchorBottomRight);
        eng.drawImage(80, skyScroll + eng.imageWidth(80), eng.horizonY + 23, eng.anchorBottomLeft);
    }

    /**
     * Sets the pause panel height and clears the HUD offset before the pause screen draws.
     */
    void initPause()
    {
        eng.horizonY = eng.centerY + 15;
        slideOffset = 0;
        sparkleTimer = 0;
        eng.topOffset = 0;
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * From a race, fire or 5 quits through endRace and the soft key resumes; otherwise any of
     * those keys resumes. Both wait for the sparkle to end, and resuming returns to
     * canvas.previousState with the HUD marked for repaint.
     */
    void pause()
    {
        if(canvas.stateInit == 0)
        {
            initPause();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            eng.graphics.setColor(50, 50, 50);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setClip(0, eng.horizonY - 44 + (slideOffset >> 1), eng.width, 65 - slideOffset);
            drawScenery();
            eng.graphics.setColor(panelColor);
            eng.drawPrimitive(1, -1, eng.horizonY - 44 + (slideOffset >> 1), eng.width + 2, 64 - slideOffset);
            eng.graphics.setColor(textColor);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            if(inRacePause)
            {
                eng.drawString(1, 5 + slideOffset, eng.horizonY - 44, texts[52], 1);
                eng.drawString(1, eng.centerX, eng.centerY, texts[53], 0);
            }
            else
            {
                eng.drawString(1, 5 + slideOffset, eng.horizonY - 44, texts[51], 1);
            }
            eng.drawString(1, 5 + slideOffset, eng.horizonY + 13 + eng.lineHeight, texts[7] + ":" + difficulty, 1);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.graphics.setColor(highlightColor);
            if(inRacePause)
            {
                eng.drawString(1, 5, eng.height - eng.lineHeight, texts[54], 1);
                eng.drawString(1, eng.width - 5, eng.height - eng.lineHeight, texts[55], -1);
            }
            else
            {
                eng.drawString(1, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
            }
            drawSparkles();
        }
        if(inRacePause)
        {
            if(sparkleTimer <= 0)
            {
                if(eng.canvas.firePressed() | eng.canvas.isKeyDown(Canvas.KEY_NUM5))
                {
                    startSparkles(15, eng.height - eng.lineHeight, 30, 15, 8);
                    screenDone = 2;
                }
                if(eng.canvas.isKeyDown(canvas.softKey))
                {
                    startSparkles(eng.width - 15, eng.height - eng.lineHeight, 30, 15, 8);
                    screenDone = 1;
                }
                // Keys are cleared on every idle frame here, so a press only counts on the frame
                // it is read.
                canvas.clearKeys();
            }
        }
        else if(sparkleTimer <= 0)
        {
            if(eng.canvas.firePressed() | eng.canvas.isKeyDown(Canvas.KEY_NUM5) | eng.canvas.isKeyDown(canvas.softKey))
            {
                startSparkles(eng.width - 15, eng.height - eng.lineHeight, 30, 15, 8);
                screenDone = 1;
                canvas.clearKeys();
            }
        }
        if(sparkleTimer < 0)
        {
            if(screenDone == 1)
            {
                eng.horizonY = eng.centerY + 10;
                canvas.state = canvas.previousState;
                eng.clipped = false;
                hudDirty = true;
            }
            else if(screenDone == 2 && inRacePause)
            {
                endRace();
            }
        }
        eng.waitFrame(125);
    }

    /**
     * Loads the splash picture into slot 3 with palette colour 1 set to the player kart's colour;
     * kart 0, kart 1 and numbers above 8 all use the first colour.
     */
    void loadSplash()
    {
        eng.paletteMode = true;
        eng.loadPalette("/pics/acc/splash.pal");
        int kart = playerKart;
        eng.setPaletteColor(28, 196, 255, 1);
        if(kart == 1)
        {
            eng.setPaletteColor(28, 196, 255, 1);
        }
        if(kart == 2)
        {
            eng.setPaletteColor(200, 20, 10, 1);
        }
        if(kart == 3)
        {
            eng.setPaletteColor(20, 180, 20, 1);
        }
        if(kart == 4)
        {
            eng.setPaletteColor(250, 200, 0, 1);
        }
        if(kart == 5)
        {
            eng.setPaletteColor(150, 150, 150, 1);
        }
        if(kart == 6)
        {
            eng.setPaletteColor(200, 100, 180, 1);
        }
        if(kart == 7)
        {
            eng.setPaletteColor(50, 50, 50, 1);
        }
        if(kart == 8)
        {
            eng.setPaletteColor(240, 125, 10, 1);
        }
        eng.loadImage(3, "/pics/acc/splash");
        eng.paletteMode = false;
    }

    /**
     * Frees menu pictures, and for a new track or a demo loads the scenery and then builds the
     * track, since buildTrack reads the bank ranges that loadScenery sets. A new track outside the
     * demo starts in preview mode.
     */
    void initLoading()
    {
        eng.images[3] = null;
        eng.images[4] = null;
        eng.images[10] = null;
        eng.images[11] = null;
        eng.images[12] = null;
        eng.images[13] = null;
        eng.images[14] = null;
        eng.images[15] = null;
        System.gc();
        if(eng.images[80] == null)
        {
            loadScenery(trackNumber);
        }
        loadTimer = 0;
        slideOffset = eng.width << 1;
        eng.horizonY = eng.centerY + 10;
        sparkleTimer = 0;
        if(newTrack == 1 | demoMode)
        {
            previewMode = !demoMode;
            System.out.println("Start Make Road:" + trackNumber);
            loadScenery(trackNumber);
            buildTrack(trackNumber);
            System.out.println("End Make Road");
        }
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Shows the race number and level while the panel slides in. After six frames it clears
     * transition and stateInit without changing canvas.state.
     */
    void loading()
    {
        if(canvas.stateInit == 0)
        {
            initLoading();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            eng.graphics.setColor(50, 50, 50);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setClip(0, eng.horizonY - 45 + (slideOffset >> 1), eng.width, 70 - slideOffset);
            drawScenery();
            eng.graphics.setColor(panelColor);
            eng.drawPrimitive(1, -1, eng.horizonY - 45 + (slideOffset >> 1), eng.width + 2, 69 - slideOffset);
            eng.graphics.setColor(textColor);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            if(newTrack == 1 & !demoMode)
            {
                eng.drawString(1, 5 + slideOffset, eng.horizonY - 45, texts[11] + " " + (raceIndex + 1) + "/" + raceCount, 1);
                eng.drawString(1, 5 + slideOffset, eng.horizonY + 13 + eng.lineHeight, texts[7] + ":" + difficulty, 1);
            }
            slideOffset >>= 1;
            eng.drawString(1, eng.width - slideOffset - 5, eng.horizonY + 13 + eng.lineHeight, texts[9], -1);
        }
        eng.waitFrame(125);
        if(loadTimer > 5)
        {
            canvas.transition = 0;
            canvas.stateInit = 0;
        }
        else
        {
            loadTimer++;
        }
    }

    /**
     * Marks every kart finished so the standings list all six, falls back to kart order if no
     * places were recorded, and sorts by total points. The cup picture gets a gold palette for
     * first, the default for second and a bronze palette for third.
     */
    void initResults()
    {
        slideOffset = eng.width << 1;
        eng.horizonY = eng.centerY + 10;
        resultTimer = 0;
        cupFrame = 0;
        resultsPage = 0;
        sparkleTimer = 0;
        loadSplash();
        for(int i = 1; i < kartSlots; i++)
        {
            finished[i] = true;
        }
        if(kartAtPosition[1] == 0)
        {
            for(int i = 1; i < kartSlots; i++)
            {
                kartAtPosition[i] = (short) i;
            }
        }
        sortStandings();
        eng.paletteMode = true;
        if(finishPosition[playerKart] == 1)
        {
            eng.loadPalette("/pics/acc/goldcup.pal");
        }
        if(finishPosition[playerKart] == 2)
        {
            eng.paletteMode = false;
        }
        if(finishPosition[playerKart] == 3)
        {
            eng.loadPalette("/pics/acc/bronzecup.pal");
        }
        eng.loadImage(9, "/pics/acc/coppa");
        eng.loadFrames(9, "/pics/acc/coppa", 30);
        eng.paletteMode = false;
        for(int i = 0; !eng.isPlaying(1) & eng.volume > 0 & i < 10; i++)
        {
            eng.playSound(1, 1, eng.volume, 100);
            sleep(100);
        }
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Bubble sort over places 1 to 6. Total points of 6, 10 and 4 by place give one swap of places
     * 1 and 2 and end as 10, 6, 4.
     */
    void sortStandings()
    {
        // A kart with more total points than the kart ahead swaps places with it until the order
        // holds, so ties keep their finishing order. finishPosition is then rebuilt to match.
        for(int i = 1; i < kartSlots - 1; i++)
        {
            for(int other = 1; other < kartSlots - i; other++)
            {
                if(totalPoints[kartAtPosition[other + 1]] > totalPoints[kartAtPosition[other]])
                {
                    short swap = kartAtPosition[other];
                    kartAtPosition[other] = kartAtPosition[other + 1];
                    kartAtPosition[other + 1] = swap;
                }
            }
        }
        for(int i = 1; i < kartSlots; i++)
        {
            finishPosition[kartAtPosition[i]] = (short) i;
        }
    }

    /**
     * Page 0 lists the standings; from the second frame resultTimer is held at 45, so
     * drawStandings shows the total points column. The next press shows the player's place, with
     * the animated cup for places 1 to 3. The press after that returns to state 2 once the sparkle
     * ends.
     */
    void results()
    {
        if(canvas.stateInit == 0)
        {
            initResults();
            canvas.stateInit = 1;
        }
        if(eng.redraw)
        {
            eng.graphics.setColor(50, 50, 50);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            if(eng.images[3] != null)
            {
                eng.drawImage(3, eng.centerX, eng.centerY, eng.anchorCenter);
            }
            if(resultsPage > 0)
            {
                if(finishPosition[playerKart] < 4)
                {
                    eng.drawSprite(9, cupFrame >> 1, (eng.width >> 2) * 3, eng.centerY, 0, 0);
                    eng.graphics.setClip(0, 0, eng.width, eng.height);
                    eng.graphics.setColor(textColor);
                    eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    eng.drawString(0, eng.centerX, eng.lineHeight, texts[56], 0);
                }
                drawY = eng.centerY;
                eng.graphics.setColor(highlightColor);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                eng.drawString(0, eng.centerX >> 1, eng.centerY >> 1, "" + finishPosition[playerKart] + ".", -1);
                eng.graphics.setColor(textColor);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                eng.drawString(0, eng.centerX >> 1, eng.centerY >> 1, texts[41 + playerKart], 1);
            }
            else
            {
                eng.graphics.setColor(textColor);
                drawStandings(texts[15]);
            }
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
            drawSparkles();
        }
        cupFrame++;
        // cupFrame runs 0 to 7 and is halved for the sprite, so each of the four cup frames shows
        // for two frames.
        if(cupFrame > 7)
        {
            cupFrame = 0;
        }
        if(sparkleTimer <= 0)
        {
            if(eng.canvas.firePressed() | eng.canvas.isKeyDown(Canvas.KEY_NUM5) | eng.canvas.isKeyDown(canvas.softKey))
            {
                eng.canvas.clearKeys();
                startSparkles(eng.width - 15, eng.height - eng.lineHeight, 30, 15, 8);
                if(resultsPage == 0)
                {
                    resultsPage = 1;
                }
                else
                {
                    screenDone = 1;
                }
            }
        }
        resultTimer = 45;
        if(sparkleTimer < 0 && screenDone == 1)
        {
            eng.images[9] = null;
            canvas.state = 2;
            canvas.transition = 1;
            canvas.stateInit = 0;
        }
        eng.waitFrame(100);
    }

    /**
     * Sets up a race in order: cup settings, the player picture shared by all karts, an empty road
     * mesh of 55 vertices and 73 faces, and a window whose slots are all 2000 long. The camera
     * starts on segment 90 turned 200 degrees, orbiting kart 4 or 5 for the intro. Karts are then
     * reset and moved once so their positions are valid before the first frame.
     */
    void initRace()
    {
        eng.stopSound(1);
        setupCup();
        eng.images[3] = null;
        eng.images[4] = null;
        eng.images[10] = null;
        eng.images[11] = null;
        eng.images[12] = null;
        eng.images[13] = null;
        eng.images[14] = null;
        eng.images[15] = null;
        System.gc();
        loadKartImages(true);
        inRacePause = false;
        bestLapAll = 999999;
        bestLapKart = 0;
        sparkleTimer = 0;
        eng.stopSound(1);
        raceStarted = false;
        eng.paletteMode = false;
        for(int i = 1; i < kartSlots; i++)
        {
            kartAtPosition[i] = 0;
        }
        eng.flushSound();
        createMesh(roadMesh, verticesPerSegment * windowSize, facesPerSegment * windowSize);
        windowCenter = windowSize >> 1;
        windowX[windowCenter] = 0;
        windowY[windowCenter] = 0;
        windowZ[windowCenter] = 0;
        windowIndex = 0;
        while(windowIndex < windowSize)
        {
            // windowSize - windowCenter is 5, so every slot gets 1500 + 500 = 2000.
            segmentLength[windowIndex] = (short) (1500 + eng.abs(windowSize - windowCenter) * 100);
            windowIndex++;
        }
        farClip = 20000;
        eng.graphics.setClip(0, 0, eng.width, eng.height);
        eng.redraw = true;
        eng.viewCenterX = eng.centerX;
        eng.horizonY = eng.centerY + 30;
        clipRight = eng.viewCenterX + eng.width * 9;
        clipBottom = eng.horizonY + eng.height * 8;
        clipLeft = eng.viewCenterX - eng.width * 9;
        clipTop = eng.horizonY - eng.height * 8;
        meshes[roadMesh].posX = 0;
        meshes[roadMesh].posY = 0;
        meshes[roadMesh].posZ = 0;
        createMesh(cameraMesh, 1, 1);
        segment[0] = (short) (segmentCount - 10);
        headingFine[0] = -(segmentAngle[segment[0]] << 6);
        heading[0] = headingFine[0] >> 4;
        smoothHeading[0] = heading[0];
        direction[0] = 1;
        cameraMode = 3;
        // The intro orbits a kart other than the player: kart 4, or kart 5 when the player drives
        // kart 4.
        if(playerKart == 4)
        {
            focusKart = 5;
        }
        else
        {
            focusKart = 4;
        }
        headingFine[0] += 12800;
        heading[0] += 800;
        smoothHeading[0] = heading[0];
        orbitRadius = 10;
        advanceSegment(0, 0, true);
        raceTick = 0;
        demoTimer = 0;
        resultTimer = 0;
        countdown = 0;
        // moveKart divides the player's turn-following step by a term that includes grip, so a
        // larger value makes the direction of travel follow the heading more slowly.
        grip = 30 - upgrades[playerKart][1] + upgrades[playerKart][3];
        standingsPage = 0;
        allFinished = false;
        hudDirty = true;
        for(int i = 1; i < kartSlots; i++)
        {
            resetKart(i, false, true);
        }
        // The demo loads its caption lines through initTextScreen and leaves every kart to the AI;
        // otherwise the player's kart goes to the keys.
        if(demoMode)
        {
            initTextScreen();
            cameraMode = 2;
        }
        else
        {
            autoDrive[playerKart] = 0;
        }
        resultTimer = 0;
        allFinished = false;
        resetCamera(0);
        hudHeight = eng.centerY + 5;
        hudDirty = true;
        for(int i = 1; i < kartSlots; i++)
        {
            previousSpeed[i] = speed[i];
            moveKart(i);
        }
        // The camera entry starts five segments behind the player's kart.
        segment[0] = (short) (segment[playerKart] - 5);
        screenDone = 0;
        eng.canvas.clearKeys();
        eng.resetFrame();
        eng.redraw = true;
    }

    /**
     * Stops the effects, frees the road mesh and track pictures, and picks the next state: 2 after
     * a demo or a quit from the pause screen, otherwise 5 while races remain in the cup and 7
     * after the last one. raceIndex only advances when the race was not a preview.
     */
    void endRace()
    {
        eng.stopSound(3);
        eng.stopSound(6);
        eng.topOffset = 0;
        canvas.state = 2;
        newTrack = 0;
        resultTimer = 200;
        if(!demoMode & !inRacePause)
        {
            if(!previewMode)
            {
                raceIndex++;
            }
            if(raceIndex < raceCount)
            {
                canvas.state = 5;
            }
            else
            {
                canvas.state = 7;
            }
        }
        meshes[roadMesh] = null;
        eng.images[80] = null;
        eng.images[22] = null;
        eng.images[25] = null;
        eng.images[10] = null;
        System.gc();
        demoMode = false;
        canvas.transition = 1;
        canvas.stateInit = 0;
    }

    // Projects the view-space vertices onto the screen and marks the ones that landed inside the clip area.
    void projectMesh(int index)
    {
        // A vertex is kept only if its depth lies between nearClip and farClip and |viewX| is
        // below viewZ / 8 + 4000, which is 5000 at depth 8000. Depth then becomes viewZ *
        // depthScale + depthBase, raised to minDepth. The screen point is viewX * scaleX / depth
        // from the view centre and viewY * scaleY / depth above the horizon, kept only inside the
        // clip box.
        for(int v = 0; v < meshes[index].vertexCount; v++)
        {
            meshes[index].projected[v] = false;
            if(meshes[index].active[v])
            {
                depthLimit = (meshes[index].viewZ[v] >> 3) + 4000;
                if(meshes[index].viewZ[v] < farClip && meshes[index].viewZ[v] > nearClip && meshes[index].viewX[v] < depthLimit && meshes[index].viewX[v] > -depthLimit)
                {
                    eng.depth = meshes[index].viewZ[v] * eng.depthScale + eng.depthBase;
                    if(eng.depth < eng.minDepth)
                    {
                        eng.depth = eng.minDepth;
                    }
                    eng.projX = meshes[index].viewX[v] * eng.scaleX / eng.depth + eng.viewCenterX;
                    if(eng.projX < clipRight && eng.projX > clipLeft)
                    {
                        eng.projY = -(meshes[index].viewY[v] * eng.scaleY / eng.depth) + eng.horizonY;
                        if(eng.projY < clipBottom && eng.projY > clipTop)
                        {
                            meshes[index].screenX[v] = (short) eng.projX;
                            meshes[index].screenY[v] = (short) eng.projY;
                            meshes[index].projected[v] = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the highest projected road point, the smallest screen y among vertices 3 to 5 of the
     * inner window slots, and leaves 100000 when none projected. drawMesh fills the road colour
     * from there down, and the next frame's drawSky ends the sky there.
     */
    void findRoadTop()
    {
        roadTop = 100000;
        windowIndex = windowLow + 1;
        while(windowIndex < windowHigh)
        {
            rowStart = verticesPerSegment * windowIndex + 3;
            vertexCursor = rowStart;
            while(vertexCursor < rowStart + 3)
            {
                if(meshes[roadMesh].projected[vertexCursor] && meshes[roadMesh].screenY[vertexCursor] < roadTop)
                {
                    roadTop = meshes[roadMesh].screenY[vertexCursor];
                }
                vertexCursor++;
            }
            windowIndex++;
        }
    }

    // Vertex 0 holds the mesh origin; the other vertices are placed relative to it.
    void transformMesh(int index, int first, int count, int x, int y, int z, int camX, int camY, int camZ, int camYaw)
    {
        // With first 0 it places only vertex 0, the origin: its offset from the camera is rotated
        // by camCos and camSin and divided by 128, and the height is added unrotated. Otherwise it
        // places vertices 1 to count - 1 by rotating their local offsets and adding the origin's
        // view position, so queueMesh must already have placed the origin with the same camera
        // this frame.
        if(first == 0)
        {
            vertex = 0;
            deltaX = meshes[index].localX[vertex] + (x - camX);
            deltaZ = meshes[index].localZ[vertex] + (z - camZ);
            meshes[index].viewX[vertex] = (short) (camCos * deltaX + camSin * deltaZ >> 7);
            meshes[index].viewY[vertex] = (short) (meshes[index].localY[vertex] + (y - camY));
            meshes[index].viewZ[vertex] = (short) (camCos * deltaZ - camSin * deltaX >> 7);
        }
        vertex = 1;
        while(vertex < count)
        {
            deltaX = meshes[index].localX[vertex];
            deltaZ = meshes[index].localZ[vertex];
            meshes[index].viewX[vertex] = (short) ((camCos * deltaX + camSin * deltaZ >> 7) + meshes[index].viewX[0]);
            meshes[index].viewY[vertex] = (short) (meshes[index].localY[vertex] + meshes[index].viewY[0]);
            meshes[index].viewZ[vertex] = (short) ((camCos * deltaZ - camSin * deltaX >> 7) + meshes[index].viewZ[0]);
            vertex++;
        }
    }

    // Face types: 0 flat quad, 5/6 textured road sides, 7 sprite, 8 line, 9 billboard, 10 point pair.
    void drawMesh(int index)
    {
        // Transforms and projects the vertices other than the origin, paints the road colour first
        // for the road mesh, then draws faces in index order. Hidden faces and faces with any
        // unprojected vertex are skipped, and solid faces are drawn only when the screen cross
        // product of their first two edges is positive.
        transformMesh(index, 1, meshes[index].vertexCount, meshes[index].posX, meshes[index].posY, meshes[index].posZ, posX[0], posY[0], posZ[0], yaw[0]);
        projectMesh(index);
        if(index == roadMesh)
        {
            findRoadTop();
            eng.graphics.setColor(roadColor);
            eng.drawPrimitive(2, 0, roadTop, eng.width, eng.height - roadTop);
        }
        faceIndex = 0;
        faceEnd = meshes[index].faceCount - 1;
        for(int face = faceIndex; face != faceEnd; face++)
        {
            if(meshes[index].faces[face][0] != -1 && meshes[index].projected[meshes[index].faces[face][1]] && meshes[index].projected[meshes[index].faces[face][2]]
                    && meshes[index].projected[meshes[index].faces[face][3]] && meshes[index].projected[meshes[index].faces[face][4]])
            {
                // Sprite types skip the edge computation, so the edge fields keep the previous
                // face's values, and the | in the test below draws sprites regardless.
                isSprite = meshes[index].faces[face][0] == 7 | meshes[index].faces[face][0] == 8 | meshes[index].faces[face][0] == 9 | meshes[index].faces[face][0] == 10;
                if(!isSprite)
                {
                    edgeX1 = meshes[index].screenX[meshes[index].faces[face][1]] - meshes[index].screenX[meshes[index].faces[face][2]];
                    edgeY1 = meshes[index].screenY[meshes[index].faces[face][1]] - meshes[index].screenY[meshes[index].faces[face][2]];
                    edgeX2 = meshes[index].screenX[meshes[index].faces[face][2]] - meshes[index].screenX[meshes[index].faces[face][3]];
                    edgeY2 = meshes[index].screenY[meshes[index].faces[face][2]] - meshes[index].screenY[meshes[index].faces[face][3]];
                }
                eng.graphics.setClip(0, 0, eng.width, eng.height);
                // back faces are skipped, sprites are always drawn
                if(edgeX1 * edgeY2 - edgeY1 * edgeX2 > 0 | isSprite)
                {
                    if(meshes[index].faces[face][0] == 10)
                    {
                        if(meshes[index].viewZ[meshes[index].faces[face][1]] > 1000)
                        {
                            pointIndex = 0;
                            while(pointIndex < 2)
                            {
                                eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                pointIndex++;
                            }
                        }
                    }
                    else if(meshes[index].faces[face][0] == 9)
                    {
                        // Billboards at depth 500 or less are skipped; otherwise the face's image
                        // and frame are drawn from the first point and the heights of both points.
                        if(meshes[index].viewZ[meshes[index].faces[face][1]] > 500)
                        {
                            pointIndex = 0;
                            while(pointIndex < 2)
                            {
                                eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                pointIndex++;
                            }
                            eng.drawBillboard(meshes[index].faces[face][5], meshes[index].faces[face][6], eng.polyX[0], eng.polyY[0], eng.polyY[1]);
                        }
                    }
                    else
                    {
                        if(meshes[index].faces[face][0] == 8)
                        {
                            pointIndex = 0;
                            while(pointIndex < 4)
                            {
                                eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                pointIndex++;
                            }
                            eng.graphics.setColor(meshes[index].faces[face][5]);
                            // Type 8 draws a single line from the first point to the fourth, which
                            // on road edges joins the next segment's edge point to this one's.
                            eng.graphics.drawLine(eng.polyX[0], eng.polyY[0], eng.polyX[3], eng.polyY[3]);
                            continue;
                        }
                        if(meshes[index].faces[face][0] == 7)
                        {
                            if(meshes[index].viewZ[meshes[index].faces[face][2]] > 1000)
                            {
                                pointIndex = 0;
                                while(pointIndex < 4)
                                {
                                    eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                    eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                    pointIndex++;
                                }
                                // Sprite scale is depth >> 10 clamped to 1 to 13: depth 5000 gives
                                // 4 and depth 20000 gives 13.
                                spriteScale = meshes[index].viewZ[meshes[index].faces[face][1]] >> 10;
                                if(spriteScale < 1)
                                {
                                    spriteScale = 1;
                                }
                                else if(spriteScale > 13)
                                {
                                    spriteScale = 13;
                                }
                                int image = meshes[index].faces[face][5];
                                eng.drawSprite(image, spriteScale, eng.polyX[2], eng.polyY[2], 0, -1);
                            }
                        }
                        else
                        {
                            if(meshes[index].faces[face][0] == 6)
                            {
                                pointIndex = 0;
                                while(pointIndex < 4)
                                {
                                    eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                    eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                    pointIndex++;
                                }
                                // Bank sides flip their texture by the screen slope of the face
                                // when the camera looks across the track, and by the travel
                                // direction otherwise; type 5 uses the opposite flips to type 6,
                                // so the two banks mirror each other.
                                if(eng.polyY[0] - eng.polyY[3] > 0 & facingSideways | direction[0] == -1 & !facingSideways)
                                {
                                    eng.drawTextureFlipped(meshes[index].faces[face][5], 0, 3, -1);
                                    continue;
                                }
                                if(eng.polyY[0] - eng.polyY[3] < 0 & facingSideways | direction[0] == 1 & !facingSideways)
                                {
                                    eng.drawTextureFlipped(meshes[index].faces[face][5], 0, 3, 1);
                                    continue;
                                }
                                eng.drawTexture(meshes[index].faces[face][5], 0, 3);
                                continue;
                            }
                            if(meshes[index].faces[face][0] == 5)
                            {
                                pointIndex = 0;
                                while(pointIndex < 4)
                                {
                                    eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                    eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                    pointIndex++;
                                }
                                if(eng.polyY[1] - eng.polyY[2] < 0 & facingSideways | direction[0] == 1 & !facingSideways)
                                {
                                    eng.drawTextureFlipped(meshes[index].faces[face][5], 0, 3, -1);
                                    continue;
                                }
                                if(eng.polyY[1] - eng.polyY[2] > 0 & facingSideways | direction[0] == -1 & !facingSideways)
                                {
                                    eng.drawTextureFlipped(meshes[index].faces[face][5], 0, 3, 1);
                                    continue;
                                }
                                eng.drawTexture(meshes[index].faces[face][5], 0, 3);
                                continue;
                            }
                            if(meshes[index].faces[face][0] == 0)
                            {
                                pointIndex = 0;
                                while(pointIndex < 4)
                                {
                                    eng.polyX[pointIndex] = meshes[index].screenX[meshes[index].faces[face][pointIndex + 1]];
                                    eng.polyY[pointIndex] = meshes[index].screenY[meshes[index].faces[face][pointIndex + 1]];
                                    pointIndex++;
                                }
                                eng.graphics.setColor(meshes[index].faces[face][5]);
                                eng.fillPolygon(0, 0, 3, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    // Orders the queued meshes from far to near.
    void sortDrawList()
    {
        // Exchange sort that puts larger depth keys first, moving each mesh number with its key;
        // with at most twelve entries the quadratic passes stay small.
        sortOuter = 0;
        while(sortOuter < drawCount - 1)
        {
            sortInner = sortOuter + 1;
            while(sortInner < drawCount)
            {
                if(drawDepth[sortOuter] < drawDepth[sortInner])
                {
                    swapValue = drawList[sortOuter];
                    drawList[sortOuter] = drawList[sortInner];
                    drawList[sortInner] = swapValue;
                    swapValue = drawDepth[sortOuter];
                    drawDepth[sortOuter] = drawDepth[sortInner];
                    drawDepth[sortInner] = swapValue;
                }
                sortInner++;
            }
            sortOuter++;
        }
    }

    /**
     * Caches the cosine and sine of the camera yaw for every transform this frame and empties the
     * draw list, so it must run after the camera has moved and before queueMesh.
     */
    void setupCamera()
    {
        camCos = eng.cos(yaw[0]);
        camSin = eng.sin(yaw[0]);
        drawCount = 0;
    }

    /**
     * Places only the mesh origin and queues the mesh with a depth key of viewZ + |viewX|. Because
     * | binds tighter than &&, always only waives the near test, and a mesh beyond farClip is
     * never queued.
     */
    void queueMesh(int index, boolean always)
    {
        transformMesh(index, 0, 1, meshes[index].posX, meshes[index].posY, meshes[index].posZ, posX[0], posY[0], posZ[0], yaw[0]);
        if(meshes[index].viewZ[0] < farClip && meshes[index].viewZ[0] > nearClip | always)
        {
            drawList[drawCount] = (short) index;
            drawDepth[drawCount] = (short) (meshes[index].viewZ[0] + eng.abs(meshes[index].viewX[0]));
            drawCount++;
        }
    }

    /**
     * Player karts gain 15 plus upgrades 2 and 3 in speed every frame unless the brake key or 8 is
     * held, which costs 1 and feeds the gap between heading and travel direction into steering.
     * Left or 4 adds 170 + 8 * upgrade 0 to steering and right or 6 subtracts it; left wins when
     * both are held.
     */
    void steerKart(int kart)
    {
        if(autoDrive[kart] == 0)
        {
            if(!eng.canvas.isKeyDown(eng.keyBrake))
            {
                if(!eng.canvas.isKeyDown(Canvas.KEY_NUM8))
                {
                    speed[kart] += 15 + upgrades[kart][2] + upgrades[kart][3];
                }
                else
                {
                    steering[kart] += heading[kart] - smoothHeading[kart];
                    speed[kart]--;
                }
            }
            else
            {
                steering[kart] += heading[kart] - smoothHeading[kart];
                speed[kart]--;
            }
            if(!eng.canvas.isKeyDown(eng.keyLeft))
            {
                if(!eng.canvas.isKeyDown(Canvas.KEY_NUM4))
                {
                    if(!eng.canvas.isKeyDown(eng.keyRight))
                    {
                        if(eng.canvas.isKeyDown(Canvas.KEY_NUM6))
                        {
                            steering[kart] -= (short) (170 + (upgrades[kart][0] << 3));
                        }
                    }
                    else
                    {
                        steering[kart] -= (short) (170 + (upgrades[kart][0] << 3));
                    }
                }
                else
                {
                    steering[kart] += (short) (170 + (upgrades[kart][0] << 3));
                }
            }
            else
            {
                steering[kart] += (short) (170 + (upgrades[kart][0] << 3));
            }
            // Steering then loses half its value plus one towards 0 each frame: 178 becomes 178 -
            // (89 + 1) = 88. The cast covers only the halved value.
            steering[kart] -= (short) (steering[kart] >> 1) + eng.sign(steering[kart]);
            // The turn is reversed while speed is negative and includes a term of twice the sine
            // of the kart's angle to the track.
            headingFine[kart] += eng.sign(speed[kart]) * (steering[kart] - (eng.sin(relativeAngle[kart]) << 1));
        }
        else
        {
            // AI karts gain more when their number is higher and when the player is further ahead:
            // kart 4, with the player first and no handicap, gets 0 + 4 - 1 + 2 = 5 on top of
            // aiBoost.
            aiBonus = playerHandicap + kart - racePosition[playerKart] + 2;
            if(speed[kart] < topSpeed[kart])
            {
                speed[kart] += aiBoost + aiBonus;
            }
            // The AI steers by the sine of its angle to the track minus its lateral offset >> 14,
            // limited to ±256, and syncs headingFine so moveKart keeps the result.
            steerError = eng.sin(relativeAngle[kart]) - (lateralOffset[kart] >> 14);
            if(steerError > 256)
            {
                steerError = 256;
            }
            else if(steerError < -256)
            {
                steerError = -256;
            }
            heading[kart] -= steerError;
            headingFine[kart] = heading[kart] << 4;
        }
    }

    void race()
    {
        if(canvas.stateInit == 0)
        {
            initRace();
            canvas.stateInit = 1;
        }
        if(demoMode)
        {
            countdown = 200;
            cameraMode = 2;
        }
        if(previewMode)
        {
            aiBoost = 20;
            countdown = 200;
            cameraMode = 1;
        }
        // Karts start moving at countdown 66. The countdown rises by 2 per frame until 80,
        // orbiting the intro kart below 40 and switching to the chase view of the player from 40.
        if(countdown > 65)
        {
            for(int i = 1; i < kartSlots; i++)
            {
                previousSpeed[i] = speed[i];
                steerKart(i);
                moveKart(i);
            }
        }
        if(countdown < 80)
        {
            if(countdown < 40)
            {
                cameraMode = 3;
            }
            else
            {
                cameraMode = 1;
                focusKart = playerKart;
            }
            countdown += 2;
            resetCamera(0);
        }
        // In the chase and orbit views the window is rebuilt around the followed kart. In the
        // trackside view followCamera runs first and the window is rebuilt around the camera's own
        // segment.
        if(cameraMode == 1 | cameraMode == 3)
        {
            updateKart(0, false, false);
            updateKart(focusKart, true, true);
            for(int i = 1; i < kartSlots; i++)
            {
                if(i != focusKart)
                {
                    updateKart(i, false, true);
                }
            }
            followCamera(0, focusKart);
        }
        else if(cameraMode == 2)
        {
            followCamera(0, focusKart);
            updateKart(0, true, false);
            for(int i = 1; i < kartSlots; i++)
            {
                updateKart(i, false, true);
            }
        }
        if(eng.redraw)
        {
            // While the HUD band needs no repaint, eng.topOffset is set to its height.
            if(!hudDirty)
            {
                eng.topOffset = hudHeight;
            }
            drawSky(focusKart, 0);
            eng.saveClip();
            nearClip = -1000;
            meshes[cameraMesh].posX = posX[0];
            meshes[cameraMesh].posY = posY[0];
            meshes[cameraMesh].posZ = posZ[0];
            setupCamera();
            queueMesh(cameraMesh, true);
            queueMesh(roadMesh, true);
            drawMesh(roadMesh);
            // drawCount is reset after the road so that the list holds only karts for sorting, and
            // nearClip is set to -500 for them.
            drawCount = 0;
            nearClip = -500;
            if(!previewMode)
            {
                updateSounds();
                for(int i = 1; i < kartSlots; i++)
                {
                    if(visible[i])
                    {
                        placeKart(meshIndex[i], i, 0, spriteImage[i]);
                        queueMesh(meshIndex[i], false);
                    }
                }
                sortDrawList();
                // Outside the trackside view only the four nearest queued karts are drawn, which
                // are the last four after the far-to-near sort.
                if(cameraMode != 2)
                {
                    firstDrawn = drawCount - 4;
                    if(firstDrawn < 0)
                    {
                        firstDrawn = 0;
                    }
                }
                else
                {
                    firstDrawn = 0;
                }
                drawPointer = firstDrawn;
                while(drawPointer < drawCount)
                {
                    drawMesh(drawList[drawPointer]);
                    drawPointer++;
                }
            }
            eng.restoreClip();
            if(!demoMode)
            {
                if(previewMode)
                {
                    drawPreview();
                }
                else
                {
                    drawHud(focusKart);
                    eng.graphics.setClip(0, 0, eng.width, eng.height);
                    resolveCollisions();
                }
            }
            else
            {
                drawDemoCaptions();
            }
            // Pound pauses with the quit option and ends a demo at once, the race ends once
            // resultTimer passes 100, and star pauses without setting inRacePause.
            if(eng.canvas.isKeyDown(Canvas.KEY_POUND))
            {
                canvas.clearKeys();
                canvas.previousState = canvas.state;
                canvas.state = 10;
                canvas.stateInit = 0;
                inRacePause = true;
                eng.stopSound(3);
                eng.stopSound(6);
                if(demoMode)
                {
                    endRace();
                }
            }
            else if(resultTimer > 100)
            {
                inRacePause = false;
                endRace();
            }
            else if(eng.canvas.isKeyDown(Canvas.KEY_STAR))
            {
                eng.stopSound(3);
                eng.stopSound(6);
                canvas.previousState = canvas.state;
                canvas.state = 10;
                canvas.stateInit = 0;
            }
            else
            {
                raceInput();
            }
        }
        eng.waitFrame(166);
    }

    /**
     * A preview ends on the soft key, on fire, or once the followed kart has done more than one
     * lap; clearing previewMode and stateInit with transition 3 makes the next frame set up the
     * real race. Outside a preview, 9 cycles camera modes 1 to 3 and 7 cycles the followed kart.
     */
    void raceInput()
    {
        if(demoMode)
        {
            demoTimer += 2;
            return;
        }
        if(previewMode)
        {
            if(sparkleTimer <= 0 && eng.canvas.isKeyDown(canvas.softKey) | eng.canvas.firePressed() | lapsDone[focusKart] > 1)
            {
                canvas.clearKeys();
                previewMode = false;
                canvas.transition = 3;
                canvas.stateInit = 0;
            }
        }
        else
        {
            if(eng.canvas.isKeyDown(Canvas.KEY_NUM9) | demoTimer > 40)
            {
                demoTimer = 0;
                eng.canvas.releaseKey(Canvas.KEY_NUM9);
                cameraMode++;
                if(cameraMode > 3)
                {
                    cameraMode = 1;
                    if(demoMode)
                    {
                        focusKart++;
                        if(focusKart >= kartSlots)
                        {
                            focusKart = 1;
                        }
                    }
                }
                resetCamera(0);
            }
            if(eng.canvas.isKeyDown(Canvas.KEY_NUM7))
            {
                eng.canvas.releaseKey(Canvas.KEY_NUM7);
                focusKart++;
                if(focusKart >= kartSlots)
                {
                    focusKart = 1;
                }
                resetCamera(0);
            }
            // After the player finishes, the soft key ends the race for everyone: unfinished karts
            // take places by their current standing and score, then all are marked finished.
            if(sparkleTimer <= 0 && eng.canvas.isKeyDown(canvas.softKey) & finished[playerKart] & !allFinished)
            {
                for(int i = 1; i < kartSlots; i++)
                {
                    if(!finished[i])
                    {
                        finishPosition[i] = (short) computePosition(i);
                        kartAtPosition[finishPosition[i]] = (short) i;
                        awardPoints(i, 0);
                    }
                }
                for(int i = 1; i < kartSlots; i++)
                {
                    finished[i] = true;
                }
                cameraMode = 2;
                focusKart = playerKart;
                allFinished = true;
                return;
            }
        }
    }

    // Pushes apart karts that are close together on neighbouring segments and swaps their speeds.
    void resolveCollisions()
    {
        // Each pair of visible karts on the same or neighbouring segments is checked once. gap is
        // half the sum of the absolute x and z differences, and below 155 each kart is pushed 16 /
        // gap of the difference away: 100 apart on x gives gap 50 and a push of 1600 / 50 = 32
        // each. A gap of 0 is skipped, so the division has a nonzero divisor.
        kartA = 1;
        while(kartA < kartSlots - 1)
        {
            if(visible[kartA])
            {
                kartB = kartA + 1;
                while(kartB < kartSlots)
                {
                    if(visible[kartB] && (segment[kartA] == segment[kartB] | segment[kartA] == segment[kartB] + 1 | segment[kartA] + 1 == segment[kartB]))
                    {
                        diffX = worldX[kartA] - worldX[kartB];
                        diffZ = worldZ[kartA] - worldZ[kartB];
                        gap = eng.abs(diffX) + eng.abs(diffZ) >> 1;
                        if(gap < 155 & gap > 0)
                        {
                            posX[kartA] += (diffX << 4) / gap;
                            posZ[kartA] += (diffZ << 4) / gap;
                            posX[kartB] -= (diffX << 4) / gap;
                            posZ[kartB] -= (diffZ << 4) / gap;
                            swapSpeed = speed[kartB];
                            speed[kartB] = speed[kartA];
                            speed[kartA] = (short) swapSpeed;
                            updateWorldPosition(kartA);
                            updateWorldPosition(kartB);
                            if((kartA == focusKart | kartB == focusKart) && !eng.isPlaying(6))
                            {
                                eng.playSound(6, 1, eng.volume, 1);
                            }
                        }
                    }
                    kartB++;
                }
            }
            kartA++;
        }
    }

    // Places a kart mesh and picks the sprite frame that matches the viewing angle.
    void placeKart(int index, int kart, int viewer, int image)
    {
        // Copies the kart's world position and heading to its mesh and picks one of 16 billboard
        // frames from the angle between the kart's heading and the viewer's yaw, corrected by the
        // kart's screen offset from its last projection. A centred kart at angle 0 seen with yaw
        // 90 gives mod(98, 360) * 16 / 360 = 4.
        meshes[index].posX = worldX[kart];
        meshes[index].posY = worldY[kart];
        meshes[index].posZ = worldZ[kart];
        meshes[index].angle = heading[kart] >> 2;
        setFace(index, 0, 9, 1, 2, 1, 2, image, (eng.mod(-(meshes[index].screenX[1] - eng.centerX >> 2) - meshes[index].angle + yaw[viewer] + 8, 360) << 4) / 360);
    }

    /**
     * Like placeKart, but always shows frame 0, as used on the kart selection ring.
     */
    void placeKartFront(int index, int kart, int viewer, int image)
    {
        meshes[index].posX = worldX[kart];
        meshes[index].posY = worldY[kart];
        meshes[index].posZ = worldZ[kart];
        meshes[index].angle = heading[kart] >> 2;
        setFace(index, 0, 9, 1, 2, 1, 2, image, 0);
    }

    /**
     * Lists finished karts by place, the player in highlightColor, with one column picked by
     * resultTimer: race points below 25, total points below 50, prize below 75, money after that.
     * hudDirty is set when the column changes so drawHud repaints the band; with resultTimer
     * rising by 4 per frame, each column lasts about seven frames.
     */
    void drawStandings(String title)
    {
        drawY = eng.lineHeight;
        eng.graphics.setClip(0, 0, eng.width, eng.height);
        eng.graphics.setColor(highlightColor);
        eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        eng.drawString(0, eng.centerX, drawY, title, 0);
        drawY += (eng.centerY >> 2) + eng.fontAscent;
        eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        eng.graphics.setColor(textColor);
        previousStandingsPage = standingsPage;
        for(int place = 1; place < kartSlots; place++)
        {
            short kart = kartAtPosition[place];
            if(finished[kart])
            {
                if(kart == playerKart)
                {
                    eng.graphics.setColor(highlightColor);
                }
                else
                {
                    eng.graphics.setColor(textColor);
                }
                drawY += eng.lineHeight;
                eng.drawString(0, 2, drawY, place + ") " + texts[41 + kart], 1);
                if(resultTimer < 25)
                {
                    eng.drawString(0, eng.centerX + 5, drawY, "Pts:", 1);
                    eng.drawString(0, eng.width - 5, drawY, "" + awardPoints(kart, 1), -1);
                    standingsPage = 1;
                }
                else if(resultTimer < 50)
                {
                    eng.drawString(0, eng.centerX + 5, drawY, "Tot:", 1);
                    eng.drawString(0, eng.width - 5, drawY, "" + totalPoints[kart], -1);
                    standingsPage = 2;
                }
                else if(resultTimer < 75)
                {
                    eng.drawString(0, eng.centerX + 5, drawY, texts[28] + ":", 1);
                    eng.drawString(0, eng.width - 5, drawY, "" + awardPoints(kart, 2), -1);
                    standingsPage = 3;
                }
                else
                {
                    eng.drawString(0, eng.centerX + 15, drawY, texts[24] + ":", 1);
                    eng.drawString(0, eng.width - 5, drawY, "" + money[kart], -1);
                    standingsPage = 4;
                }
            }
        }
        hudDirty = previousStandingsPage != standingsPage;
    }

    /**
     * Draws a number inside a 12-pixel rounded badge centred near x, y.
     */
    void drawBadge(int number, int x, int y)
    {
        eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        eng.graphics.setColor(textColor);
        eng.drawRounded(4, x - 6, y - 7, 12, 12, 6, 6);
        eng.graphics.setColor(50, 50, 5);
        eng.drawRounded(3, x - 6, y - 7, 12, 12, 6, 6);
        eng.graphics.setColor(0, 0, 0);
        eng.drawString(0, x, y + 1, "" + number, 0);
    }

    /**
     * The demo keeps the theme playing. In a race after countdown 70, a skid plays when the
     * followed kart's heading and travel direction differ by more than 60 quarter degrees (15
     * degrees), the crash sound is silent and skidTimer is below 0; resetting it to 2 allows a new
     * skid at most every third frame. Any exception stops both effects.
     */
    void updateSounds()
    {
        if(demoMode)
        {
            if(!eng.isPlaying(1))
            {
                eng.playSound(1, 1, eng.volume, 100);
            }
        }
        else if(countdown > 70)
        {
            try
            {
                if(eng.abs(heading[focusKart] - smoothHeading[focusKart]) > 60 & skidTimer < 0 & !eng.isPlaying(6))
                {
                    skidTimer = 2;
                    eng.playSound(3, 0, eng.volume, 1);
                }
                skidTimer--;
            }
            catch(Exception e)
            {
                eng.stopSound(3);
                eng.stopSound(6);
                eng.playingSound = 0;
            }
        }
    }

    /**
     * When hudDirty is set, paints a header with race number and track and sets hudHeight to 0;
     * otherwise hudHeight is centerY, and eng.topOffset takes that value. Arrows in the middle
     * point the way of the next bend from curveDirection.
     */
    void drawPreview()
    {
        hudHeight = eng.centerY;
        if(hudDirty)
        {
            hudHeight = 0;
            dividerY = eng.centerY >> 1;
            eng.graphics.setClip(0, 0, eng.width, dividerY);
            eng.graphics.setColor(50, 50, 50);
            eng.drawPrimitive(2, 0, 0, eng.width, eng.height);
            eng.graphics.setColor(highlightColor);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            eng.drawString(0, 5 + slideOffset, eng.fontAscent + 2, texts[11] + " " + (raceIndex + 1) + "/" + raceCount, 1);
            eng.graphics.setClip(0, dividerY, eng.width, eng.height - dividerY);
            eng.graphics.setColor(panelColor);
            eng.drawPrimitive(1, -1, dividerY, eng.width + 2, eng.height - dividerY);
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            eng.graphics.setColor(textColor);
            eng.graphics.setClip(0, 0, eng.width, eng.height);
            eng.drawString(0, 5 + slideOffset, dividerY - 5, texts[8] + " " + trackNumber, 1);
            eng.graphics.setColor(highlightColor);
            eng.drawString(0, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
            arrowCount = eng.abs(curveDirection >> 1);
            if(arrowCount > 3)
            {
                arrowCount = 3;
            }
        }
        eng.topOffset = hudHeight;
        eng.saveClip();
        if(curveDirection < 0)
        {
            eng.drawString(0, eng.centerX, eng.centerY, ">>>", 0);
        }
        else if(curveDirection > 0)
        {
            eng.drawString(0, eng.centerX, eng.centerY, "<<<", 0);
        }
        previousArrowCount = arrowCount;
        eng.restoreClip();
    }

    /**
     * Shows speed and lap time, recomputes the kart's place every frame and runs the countdown
     * text. The top band is repainted when hudDirty is set or the place changed, and after the
     * countdown it shows standings for a finished kart or bend arrows otherwise. Once every kart
     * has finished it adds 4 per frame to resultTimer, and race ends the race once that passes
     * 100.
     */
    void drawHud(int kart)
    {
        eng.graphics.setColor(textColor);
        if(allFinished)
        {
            resultTimer += 4;
        }
        else
        {
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            eng.drawString(0, 0, eng.height - eng.fontAscent, "kmh:" + eng.abs(speed[kart] >> 1), 1);
            if(!finished[kart])
            {
                lapTime[kart] = eng.nowMs - lapStart[kart];
                eng.drawString(0, eng.width, eng.height - eng.fontAscent, formatTime(lapTime[kart], 1, 3), -1);
            }
        }
        racePosition[kart] = (short) computePosition(kart);
        currentPosition = racePosition[kart];
        if(countdown < 60)
        {
            eng.graphics.setClip(0, hudHeight, eng.width, eng.height - hudHeight);
            // countdown rises by 2 per frame, so each number shows for six frames and shrinks in
            // size within them. 4 - countdown / 12 counts 4, 3, 2, 1, then GO!!! from 48 until the
            // text stops at 60.
            int phase = eng.mod(countdown, 12);
            if(phase < 3)
            {
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                eng.graphics.setColor(highlightColor);
            }
            else if(phase < 6)
            {
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                eng.graphics.setColor(225, 200, 50);
            }
            else if(phase < 9)
            {
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                eng.graphics.setColor(200, 200, 100);
            }
            else if(phase < 12)
            {
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                eng.graphics.setColor(200, 200, 250);
            }
            if(4 - countdown / 12 > 0)
            {
                eng.drawString(0, eng.centerX, eng.centerY + eng.fontAscent + 5, "" + (4 - countdown / 12), 0);
            }
            else
            {
                eng.drawString(0, eng.centerX, eng.centerY + eng.fontAscent + 5, "GO!!!", 0);
            }
        }
        if(hudDirty | currentPosition != shownPosition)
        {
            eng.topOffset = 0;
            shownPosition = currentPosition;
            hudDirty = false;
            eng.graphics.setClip(0, 0, eng.width, hudHeight);
            eng.graphics.setColor(skyColor);
            eng.drawPrimitive(2, 0, 0, eng.width, hudHeight);
            if(!allFinished & finishTimer[kart] < 1)
            {
                drawBadge(kart, eng.width - 10, 9);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                eng.graphics.setColor(highlightColor);
                eng.drawString(1, eng.centerX + 5, 2 + eng.fontAscent, "" + shownPosition, -1);
                eng.graphics.setColor(0, 0, 0);
                // lapsDone passes lapCount on the finishing crossing, so the display is capped at
                // lapCount.
                if(lapsDone[kart] <= (short) lapCount)
                {
                    eng.drawString(0, 5, 2 + eng.fontAscent, texts[12] + ":" + lapsDone[kart] + "/" + lapCount, 1);
                }
                else
                {
                    eng.drawString(0, 5, 2 + eng.fontAscent, texts[12] + ":" + lapCount + "/" + lapCount, 1);
                }
                eng.graphics.setColor(textColor);
                eng.drawString(1, 5, eng.lineHeight << 1, texts[8] + trackNumber, 1);
                eng.drawString(1, eng.centerX + 5, 2 + eng.fontAscent, "/" + (kartSlots - 1), 1);
                eng.graphics.setColor(255, 150, 0);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                eng.drawString(0, eng.width - 5, eng.lineHeight << 1, texts[40] + ":" + formatTime(bestLap[kart], 1, 3), -1);
                eng.graphics.setColor(highlightColor);
                if(bestLapKart != 0)
                {
                    eng.drawString(0, eng.width - 5, (eng.lineHeight << 1) + eng.lineHeight, "(" + texts[41 + bestLapKart] + ")" + ":" + formatTime(bestLapAll, 1, 3), -1);
                }
            }
        }
        if(countdown > 75)
        {
            if(finishTimer[kart] > 0)
            {
                drawStandings(texts[10]);
                eng.graphics.setColor(highlightColor);
                if(bestLapKart != 0)
                {
                    eng.drawString(0, eng.centerX, eng.lineHeight << 1, "(" + texts[41 + bestLapKart] + ")" + texts[41] + ":" + formatTime(bestLapAll, 1, 3), 0);
                }
                if(!allFinished & finished[playerKart])
                {
                    eng.graphics.setColor(highlightColor);
                    eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    eng.drawString(0, eng.width - 5, eng.height - eng.lineHeight, texts[27], -1);
                }
            }
            else
            {
                eng.graphics.setColor(highlightColor);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                if(curveDirection < 0)
                {
                    eng.drawString(0, eng.centerX, eng.centerY + eng.lineHeight, ">>>", 0);
                }
                else if(curveDirection > 0)
                {
                    eng.drawString(0, eng.centerX, eng.centerY + eng.lineHeight, "<<<", 0);
                }
            }
        }
    }

    // Slides pairs of caption lines in and out during the demo race.
    void drawDemoCaptions()
    {
        // demoTextTimer steps 2, 4, ... 52 and back to 0, so one cycle lasts 26 frames, and it
        // must stay even to hit exactly 10. At 10 the next pair of caption lines is taken; a
        // missing left line sets resultTimer to 250, which ends the demo race. Until 25 the lines
        // slide in by halving slideX, and after 40 they slide out by doubling it.
        demoTextTimer += 2;
        eng.graphics.setColor(0);
        eng.graphics.setClip(0, 0, eng.width, eng.height);
        eng.drawPrimitive(2, 0, 0, eng.width, eng.centerY >> 2);
        eng.drawPrimitive(2, 0, eng.height - (eng.centerY >> 2), eng.width, eng.centerY >> 2);
        if(demoTextTimer == 10)
        {
            slideX = eng.width << 1;
            eng.setFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
            slideHeight = eng.fontAscent;
            leftText = textLines[textIndex];
            rightText = textLines[textIndex + 1];
            textIndex += 2;
            if(leftText == null)
            {
                resultTimer = 250;
                textIndex = 0;
            }
        }
        else if(demoTextTimer > 50)
        {
            demoTextTimer = 0;
        }
        else if(demoTextTimer > 10)
        {
            if(textIndex > 2)
            {
                eng.graphics.setColor(250, 100, 0);
                eng.setFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
                lineX = eng.width - slideX;
                lineY = eng.height / 3 - eng.lineHeight;
                eng.drawPrimitive(2, -10, lineY + 1, lineX + 5, eng.fontAscent);
                eng.graphics.setColor(textColor);
                eng.drawString(0, lineX, lineY, leftText + "  ", -1);
                eng.graphics.setColor(155, 155, 155);
                lineX = 0 + slideX;
                lineY = eng.height / 3 + eng.lineHeight;
                eng.drawPrimitive(2, lineX + 5, lineY + 1, eng.width - lineX, eng.fontAscent);
                eng.graphics.setColor(textColor);
                eng.drawString(0, lineX, lineY, "  " + rightText, 1);
            }
            if(demoTextTimer < 25)
            {
                if(slideX >> 1 > 0)
                {
                    slideX >>= 1;
                }
                else if(slideHeight > 0)
                {
                    slideHeight >>= 1;
                }
            }
            else if(demoTextTimer > 40 && slideX >> 1 < eng.width << 1)
            {
                slideX = 1 + (slideX << 1);
            }
        }
    }

    /**
     * Places the horizon from the screen height, the camera pitch and an offset for the camera
     * mode, then paints sky and backdrop between the HUD band and roadTop. It runs before the road
     * is drawn, so roadTop is the value found on the previous frame.
     */
    void drawSky(int kart, int viewer)
    {
        if(demoMode)
        {
            eng.horizonY = eng.height + cameraPitch - 50;
            hudHeight = 0;
        }
        else if(cameraMode == 2)
        {
            eng.horizonY = eng.height + cameraPitch - 40;
        }
        else
        {
            eng.horizonY = eng.height + cameraPitch - 35;
        }
        skyScroll = eng.mod(yaw[viewer], eng.imageWidth(80));
        skyY = eng.horizonY - 6;
        eng.graphics.setClip(0, hudHeight, eng.width, roadTop - hudHeight);
        eng.graphics.setColor(skyColor);
        eng.drawPrimitive(2, 0, hudHeight, eng.width, skyY + 10 - hudHeight);
        eng.drawImage(80, skyScroll, skyY, eng.anchorBottomLeft);
        eng.drawImage(80, skyScroll, skyY, eng.anchorBottomRight);
        eng.drawImage(80, skyScroll + eng.imageWidth(80), skyY, eng.anchorBottomLeft);
        eng.graphics.setClip(0, hudHeight, eng.width, eng.height - hudHeight);
    }

    // Inverse of computeTrackOffsets: finds the local position for the given track offsets.
    void setLocalPosition(int kart, int lateral, int forward)
    {
        // Solves lateral = x·cos + z·sin and forward = z·cos − x·sin: lateral·sin + forward·cos
        // equals z(cos² + sin²), which gives localZ. localX then comes from the lateral equation,
        // or from the forward one when trackCos is 0. Integer division rounds, so the offsets are
        // recomputed from the stored position, and trackCos and trackSin must not both be 0.
        localZ = (lateral * trackSin + forward * trackCos) / (trackCos * trackCos + trackSin * trackSin);
        if(trackCos != 0)
        {
            localX = (lateral - localZ * trackSin) / trackCos;
        }
        else
        {
            localX = (localZ * trackCos - forward) / trackSin;
        }
        posX[kart] = localX;
        posZ[kart] = localZ;
        computeTrackOffsets(kart);
    }

    /**
     * Sets the kart's facing direction, keeps it on the road, moves it across segment ends and
     * refreshes its world position. A change of facing rebuilds the window the other way round
     * when rebuild is set.
     */
    void updateKart(int kart, boolean rebuild, boolean physics)
    {
        relativeAngle[kart] = eng.mod(yaw[kart] + segmentAngle[segment[kart]], 360);
        if(relativeAngle[kart] > 90 & relativeAngle[kart] < 270)
        {
            if(direction[kart] == 1)
            {
                direction[kart] = -1;
                advanceSegment(kart, 0, rebuild);
            }
            direction[kart] = -1;
        }
        else
        {
            if(direction[kart] == -1)
            {
                direction[kart] = 1;
                advanceSegment(kart, 0, rebuild);
            }
            direction[kart] = 1;
        }
        // The loop repeats because a fast kart can pass more than one segment end in a frame, and
        // each pass works in the current segment's frame.
        if(physics)
        {
            do
            {
                trackAngle = -segmentAngle[segment[kart]];
                trackCos = eng.cos(trackAngle);
                trackSin = eng.sin(trackAngle);
                localX = posX[kart];
                localZ = posZ[kart];
                computeTrackOffsets(kart);
                if(eng.redraw && visible[kart])
                {
                    // keep karts between the road edges
                    if(lateralOffset[kart] < -121600)
                    {
                        // Past 121600 from the centre the kart bounces. Past 134400 it is put back
                        // 50 inside, loses an eighth of its speed and has its heading nudged by
                        // four units per direction. The edge test only runs on drawing frames for
                        // visible karts.
                        minOffset = -134400;
                        bounce[kart] = (short) ((eng.randomInt(8) - 16) * eng.sign(speed[kart] >> 6));
                        if(lateralOffset[kart] < minOffset)
                        {
                            setLocalPosition(kart, minOffset + 50, forwardOffset[kart]);
                            speed[kart] -= speed[kart] >> 3;
                            if(relativeAngle[kart] > 0)
                            {
                                heading[kart] -= direction[kart] << 2;
                                headingFine[kart] = heading[kart] << 4;
                            }
                        }
                    }
                    else if(lateralOffset[kart] > 121600)
                    {
                        maxOffset = 134400;
                        bounce[kart] = (short) ((eng.randomInt(8) - 16) * eng.sign(speed[kart] >> 6));
                        if(lateralOffset[kart] > maxOffset)
                        {
                            setLocalPosition(kart, maxOffset - 50, forwardOffset[kart]);
                            speed[kart] -= speed[kart] >> 3;
                            if(relativeAngle[kart] > 180)
                            {
                                heading[kart] += direction[kart] << 2;
                                headingFine[kart] = heading[kart] << 4;
                            }
                        }
                    }
                    else
                    {
                        bounce[kart] = 0;
                    }
                }
                // A segment end only counts when the kart moves across it in that direction.
                // Shifting by 220000 takes a kart at 103000 to -117000, which is past the other
                // threshold, but the kart is moving the other way, so it is not sent back.
                wrapForward = forwardOffset[kart] > 102000 & (speed[kart] >= 0 & direction[kart] > 0 | speed[kart] < 0 & direction[kart] < 0);
                wrapBackward = forwardOffset[kart] < -102000 & (speed[kart] >= 0 & direction[kart] < 0 | speed[kart] < 0 & direction[kart] > 0);
                if(wrapForward)
                {
                    forwardOffset[kart] -= 220000;
                    setLocalPosition(kart, lateralOffset[kart], forwardOffset[kart]);
                    advanceSegment(kart, 1, rebuild);
                }
                else if(wrapBackward)
                {
                    forwardOffset[kart] += 220000;
                    setLocalPosition(kart, lateralOffset[kart], forwardOffset[kart]);
                    advanceSegment(kart, -1, rebuild);
                }
            }
            while(wrapForward | wrapBackward);
        }
        updateWorldPosition(kart);
    }

    /**
     * Applies drag and lets the travel direction, smoothHeading, follow the heading. The kart then
     * moves along the travel direction rather than the heading, which produces the slide. At speed
     * 400 with no turn, drag leaves 400 - 25 - 1 = 374.
     */
    void moveKart(int kart)
    {
        heading[kart] = headingFine[kart] >> 4;
        turnDelta = heading[kart] - smoothHeading[kart];
        speed[kart] -= (speed[kart] >> 4) + eng.sign(speed[kart]) + (eng.abs(turnDelta) * eng.sign(speed[kart] >> 5) >> 5);
        if(autoDrive[kart] == 0)
        {
            // The player's travel direction follows more slowly at high speed, under sharp speed
            // changes and with larger grip: turnDelta 40, speed 320, previous speed 300 and grip
            // 30 give 160 / (10 + 20 + 30) + 1 = 3.
            smoothHeading[kart] += (turnDelta << 2) / ((eng.abs(speed[kart]) >> 5) + eng.abs(speed[kart] - previousSpeed[kart]) + grip) + eng.sign(turnDelta);
        }
        else
        {
            // AI karts use a divider of speed / 64, a quarter of the speed change, and 3.
            smoothHeading[kart] += turnDelta / ((eng.abs(speed[kart]) >> 6) + (eng.abs(speed[kart] - previousSpeed[kart]) >> 2) + 3) + eng.sign(turnDelta);
        }
        yaw[kart] = smoothHeading[kart] >> 2;
        if(visible[kart])
        {
            updateGround(kart);
        }
        // Speed times the sine and cosine of the travel direction, divided by 64, moves the
        // position.
        posX[kart] -= eng.sin(smoothHeading[kart] >> 2) * speed[kart] >> 6;
        posZ[kart] += eng.cos(smoothHeading[kart] >> 2) * speed[kart] >> 6;
    }

    /**
     * Resets the scale, reseats every kart's smoothed ground, aims the camera along the followed
     * kart and places it with followCamera. It then takes the pitch straight from the slope and
     * rebuilds the road window around the camera.
     */
    void resetCamera(int camera)
    {
        eng.scaleX = 2500;
        eng.scaleY = 2500;
        for(int kart = 1; kart < kartSlots; kart++)
        {
            updateGround(kart);
            smoothGround[kart] = groundHeight[kart];
        }
        yaw[camera] = heading[focusKart] >> 2;
        followCamera(0, focusKart);
        pitch[camera] = slope[camera] >> 7;
        pitchTarget = pitch[camera];
        cameraPitch = pitchTarget;
        advanceSegment(camera, 0, true);
    }

    // Camera modes: 1 chase view, 2 trackside view, 3 orbit around the target.
    void followCamera(int camera, int target)
    {
        short previousSegment = segment[camera];
        // Chase view: the camera sits 8 sine and cosine units behind the target at height 360 plus
        // bounce plus pitch * 8, sharing the target's segment so both positions use the same
        // origin. It looks along three parts heading to one part travel direction; four
        // quarter-degree values over 16 give degrees.
        if(cameraMode == 1)
        {
            segment[camera] = segment[target];
            slot[camera] = slot[target];
            heading[camera] = heading[target];
            smoothHeading[camera] = heading[target];
            yaw[camera] = heading[target] + heading[target] + heading[target] + smoothHeading[target] >> 4;
            camOffsetX = eng.sin(yaw[camera]) << 3;
            camOffsetY = 360 + bounce[target];
            camOffsetZ = -(eng.cos(yaw[camera]) << 3);
            posX[camera] = posX[target] + camOffsetX;
            posY[camera] = posY[target] + camOffsetY + (pitch[camera] << 3);
            posZ[camera] = posZ[target] + camOffsetZ;
        }
        else if(cameraMode == 2)
        {
            // Trackside view: the camera stays on its segment until the target is more than three
            // segments away, then jumps to three segments ahead of or behind it. The window is
            // rebuilt around the camera, and redraw is turned off for that frame.
            if(segment[target] > segment[camera] + 3)
            {
                segment[camera] = (short) (segment[target] + 3);
                if(segment[camera] >= segmentCount)
                {
                    segment[camera] -= segmentCount;
                }
            }
            else if(segment[target] < segment[camera] - 3)
            {
                segment[camera] = (short) (segment[target] - 3);
                if(segment[camera] < 0)
                {
                    segment[camera] += segmentCount;
                }
            }
            if(previousSegment != segment[camera])
            {
                direction[camera] = (short) -eng.sign(segment[camera] - segment[target]);
                advanceSegment(target, 0, false);
                advanceSegment(camera, 0, true);
                updateWorldPosition(target);
                updateWorldPosition(camera);
                eng.redraw = false;
            }
            posX[camera] = windowX[slot[camera]] + (eng.cos(windowAngle[slot[camera]]) << 3);
            posY[camera] = windowY[slot[camera]] + 350;
            posZ[camera] = windowZ[slot[camera]] + (eng.sin(windowAngle[slot[camera]]) << 3);
            diffX = worldX[target] - worldX[camera];
            diffY = worldY[target] - worldY[camera];
            diffZ = worldZ[target] - worldZ[camera];
            cameraDistance = eng.sqrt(diffX * diffX + diffZ * diffZ);
            // The zoom grows with distance, 1500 + distance / 4 but at least 2500, so 8000 away
            // gives 3500. The distance must not be 0 for the look-at division below.
            eng.scaleX = 1500 + (cameraDistance >> 2);
            if(eng.scaleX < 2500)
            {
                eng.scaleX = 2500;
            }
            eng.scaleY = eng.scaleX;
            smoothHeading[camera] = eng.angleOf((diffZ << 7) / cameraDistance, -(diffX << 7) / cameraDistance) << 2;
            yaw[camera] = smoothHeading[camera] >> 2;
            pitch[camera] = 0;
        }
        else if(cameraMode == 3)
        {
            segment[camera] = segment[target];
            slot[camera] = slot[target];
            // Orbit view: the yaw falls by half a degree per frame, wrapping by 1440 quarter
            // degrees, and the camera circles the target at orbitRadius.
            heading[camera] = 0;
            smoothHeading[camera] -= 2;
            if(smoothHeading[camera] < 0)
            {
                smoothHeading[camera] += 1440;
            }
            yaw[camera] = smoothHeading[camera] >> 2;
            camOffsetX = eng.sin(yaw[camera]) * orbitRadius;
            camOffsetY = 360 + bounce[target];
            camOffsetZ = -(eng.cos(yaw[camera]) * orbitRadius);
            posX[camera] = posX[target] + camOffsetX;
            posY[camera] = posY[target] + camOffsetY;
            posZ[camera] = posZ[target] + camOffsetZ;
            advanceSegment(camera, 0, true);
        }
        bounce[camera] = 0;
        // Side-on when the camera's angle to the track is 45 to 135 or 225 to 315 degrees, end
        // points included.
        facingSideways = !(relativeAngle[camera] > 135 & relativeAngle[camera] < 225 | (relativeAngle[camera] > 315 | relativeAngle[camera] < 45));
        sampleSegment = segment[camera];
        if(sampleSegment > segmentCount - 1)
        {
            sampleSegment -= segmentCount;
        }
        else if(sampleSegment < 0)
        {
            sampleSegment += segmentCount;
        }
        // slope is half the height drop from the camera's segment to the one four further on in
        // its direction, wrapped over the track ends. pitch eases a quarter of the way to slope >>
        // 7 and cameraPitch half the way to pitch, while the trackside view stays level.
        slope[camera] = segmentHeight[sampleSegment];
        sampleSegment = segment[camera] + (direction[camera] << 2);
        if(sampleSegment > segmentCount - 1)
        {
            sampleSegment -= segmentCount;
        }
        else if(sampleSegment < 0)
        {
            sampleSegment += segmentCount;
        }
        slope[camera] -= segmentHeight[sampleSegment];
        slope[camera] = (short) (slope[camera] >> 1);
        if(cameraMode == 2)
        {
            cameraPitch = 0;
            pitchTarget = 0;
        }
        else
        {
            pitch[camera] += (slope[camera] >> 7) - pitch[camera] >> 2;
        }
        pitchTarget = pitch[camera];
        cameraPitch += pitchTarget - cameraPitch >> 1;
    }
}
