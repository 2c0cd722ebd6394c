package com.vellebex.reader;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

final class DocumentPreviews {
    // Preview directories are named with random UUIDs. Requiring a strict UUID
    // shape makes it impossible for a malformed value to influence the
    // path used for cached previews.
    static boolean valid(String id) {
        return id != null && id.matches(
                "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /**
     * Each preview gets a fresh UUID-named directory. If mkdirs returns false, an IOException is
     * thrown instead of returning an unusable path.
     */
    static File begin(File root) throws IOException {
        File directory = new File(
                new File(root, "document-previews"), UUID.randomUUID().toString());
        if (!directory.mkdirs()) {
            throw new IOException("Evrak görünümü için cihazda yer açılamadı.");
        }
        return directory;
    }

    static File page(File root, String id, int number) {
        // Only pages 1 to 5 of a UUID-shaped id resolve. Anything else returns null, so callers
        // must check.
        if (!valid(id) || number < 1 || number > 5) return null;
        return new File(
                new File(new File(root, "document-previews"), id),
                "page-" + number + ".jpg");
    }

    /**
     * Only plain files directly inside are deleted, and the results of the deletes are ignored.
     */
    static void remove(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) {
            if (child.isFile()) child.delete();
        }
        directory.delete();
    }

    /**
     * Only UUID-named directories other than currentId are removed. Other entries under
     * document-previews are left alone.
     */
    static void prune(File root, String currentId) {
        File previews = new File(root, "document-previews");
        File[] children = previews.listFiles();
        if (children != null) for (File child : children) {
            // Remove every preview directory except the current one.
            if (child.isDirectory()
                    && valid(child.getName())
                    && !child.getName().equals(currentId)) remove(child);
        }
        // Also delete the single-image preview file.
        new File(root, "document-preview.jpg").delete();
    }
}
