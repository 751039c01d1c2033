/*
 * Immutable value: type, URI and resource id are fixed at construction. equals is not overridden,
 * so two emoticons are the same only if they are the same object.
 */
package emoticon;

/**
 * One emoticon of a pack: an image given by URI (flat packs) or by drawable resource (grouped
 * packs). A UNIQUE emoticon stands for its pack's group emoticon when tapped.
 */
public class Emoticon {
    public enum Type {
        NORMAL, UNIQUE
    }

    private final Type type;
    private final String uri;
    private final int resourceId;

    public Emoticon(Type type, String uri, int resourceId) {
        this.type = type;
        this.uri = uri;
        this.resourceId = resourceId;
    }

    public Type getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    /** 0 when the emoticon has no drawable resource. */
    public int getResourceId() {
        return resourceId;
    }
}
