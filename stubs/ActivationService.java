/**
 * Stand-in for the phone operator's purchase check, which cannot be had here. It always answers
 * 0, not activated, so the trial gate in GameScreen.run stays in force.
 */
public class ActivationService
{
    public int getActivationStatus() {
        return 0;
    }
}
