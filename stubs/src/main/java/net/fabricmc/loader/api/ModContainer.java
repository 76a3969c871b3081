package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's mod container, with its metadata and version. */
public final class ModContainer {
    private final String version;

    ModContainer(String version) { this.version = version; }

    public Metadata getMetadata() { return new Metadata(); }

    public final class Metadata {
        public Version getVersion() { return new Version(); }
    }

    public final class Version {
        public String getFriendlyString() { return version; }
    }
}
