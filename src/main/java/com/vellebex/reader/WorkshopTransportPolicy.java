/*
 * Classifies terminal paths by exact match, or by the same path followed by a query string, and
 * maps them to a lane name. Stock-identify takes precedence, workshop and sketch share "material",
 * and any other path keeps the current lane.
 */
package com.vellebex.reader;

final class WorkshopTransportPolicy {
    private WorkshopTransportPolicy() {}

    static boolean isWorkshopRoute(String path) {
        return "/terminal/model-workshop".equals(path) ||
                path != null && path.startsWith("/terminal/model-workshop?");
    }

    static boolean isSketchRoute(String path) {
        return "/terminal/sketch-purchase".equals(path) ||
                path != null && path.startsWith("/terminal/sketch-purchase?");
    }

    static boolean isStockIdentifyRoute(String path) {
        return "/terminal/stock-identify".equals(path) ||
                path != null && path.startsWith("/terminal/stock-identify?");
    }

    static String lane(String path, String current) {
        if (isStockIdentifyRoute(path)) return "stockView";
        return isWorkshopRoute(path) || isSketchRoute(path) ? "material" : current;
    }
}
