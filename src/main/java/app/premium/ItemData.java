package app.premium;

/**
 * Plain public fields with no checks on size, url or version.
 */
public class ItemData {
      public String title;
      public String subtitle;

      public int size;
      public String url;
      public int version;
}
