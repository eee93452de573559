package AlnoNo;

/**
 * A mesh of RaceGame: vertices in local space, their view-space and screen positions, and faces
 * of 7 ints (type, four vertex numbers, colour or image, frame). posX/Y/Z place vertex 0, the
 * origin, in the world; angle is the mesh heading.
 */
class Mesh {
    /**
     * Local coordinates are shorts, so each must lie within -32768 to 32767.
     */
    short vertexCount;
    short faceCount;
    boolean[] projected;
    boolean[] active;
    short[] localX;
    short[] localY;
    short[] localZ;
    short[] viewX;
    short[] viewY;
    short[] viewZ;
    short[] screenX;
    short[] screenY;
    int[][] faces;
    int posX;
    int posY;
    int posZ;
    int angle;
}
