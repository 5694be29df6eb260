package items;

/**
 * An entry of the gallery's list.
 */
public interface ListItem {
}
