package unnamed;

/**
 * One user setting kept by the server.
 */
public class ConfigInfo {
    public String configId;
    public String configName;
    /**
     * Kept as text whatever the setting holds.
     */
    public String configValue;
}
