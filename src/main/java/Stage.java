/** A level: its tier, which gates the profile's entries, and its title. */
public class Stage {
    /**
     * 0 and null until set.
     */
    public int tier;
    public String title;
}
