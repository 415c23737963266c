/**
 * Start-up flags read by the game canvas.
 */
final class Startup {
    static boolean logoPhase;
}
