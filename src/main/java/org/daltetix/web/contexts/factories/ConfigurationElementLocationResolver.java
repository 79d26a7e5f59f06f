package org.daltetix.web.contexts.factories;

import java.io.File;

/**Turns the locations written in a configuration file into files.
 */
public class ConfigurationElementLocationResolver {
    private final File base;

    /**
     * @param base the folder of the configuration file.
     */
    public ConfigurationElementLocationResolver(File base) {
        this.base = base;
    }

    /**Resolves a location, a relative one against the configuration file's folder.
     * 
     * @param location the location as the configuration writes it.
     * @return the file.
     */
    public File resolve(String location) {
        final File file = new File(location);
        return file.isAbsolute() ? file : new File(base, location);
    }
}
