package unnamed;

// Carries out the commands of the soft keys, menus and popups
public interface ResultHandler {
    void onResult(String command, BaseScreen screen);
}
