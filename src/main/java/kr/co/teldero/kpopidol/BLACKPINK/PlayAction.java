/*
 * Integer codes for the play, add-to-queue, play-next and remove actions.
 */
package kr.co.teldero.kpopidol.BLACKPINK;

public class PlayAction {
    public static int ACTION_PLAY = 1000;
    public static int ACTION_ADD_QUEUE = 1001;
    public static int ACTION_PLAY_NEXT = 1002;
    public static int ACTION_REMOVE = 1003;
}
