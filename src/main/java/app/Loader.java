package app;

/**
 * The type of AppMain.loader. The game holds no loader of its own, so it declares no members.
 */
public class Loader {
}
