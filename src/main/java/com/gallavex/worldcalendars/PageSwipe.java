/*
 * Decides whether one touch gesture is a horizontal page swipe. begin records the start point and
 * limits, move classifies or cancels the gesture as the finger travels, and finish returns a
 * direction that target turns into a bounded page index. The instance holds the state of a single
 * gesture, so begin must come before move and finish for each gesture.
 */
package com.gallavex.worldcalendars;

final class PageSwipe {
    private float startX;
    private float startY;
    private float slop;
    private float threshold;
    private boolean active;
    private boolean horizontal;

    void begin(float x, float y, float touchSlop, float minimumDistance) {
        startX = x;
        startY = y;
        slop = touchSlop;
        // The committing distance is at least twice the slop; for example, slop 8 with a minimum
        // of 10 gives 16.
        threshold = Math.max(minimumDistance, touchSlop * 2.0F);
        active = true;
        horizontal = false;
    }

    void cancel() {
        active = false;
        horizontal = false;
    }

    void move(float x, float y) {
        if (!active) {
            return;
        }
        float dx = Math.abs(x - startX);
        float dy = Math.abs(y - startY);
        if (!horizontal && Math.max(dx, dy) >= slop) {
            // Once travel passes the slop, dx must be at least 1.5 times dy to count as
            // horizontal; otherwise the gesture stays cancelled until the next begin.
            if (dx >= dy * 1.5F) {
                horizontal = true;
            } else {
                cancel();
            }
        }
        if (horizontal && dy > Math.max(slop, dx / 1.5F)) {
            cancel();
        }
    }

    int finish(float x, float y) {
        move(x, y);
        float dx = x - startX;
        float dy = Math.abs(y - startY);
        int direction = 0;
        if (active && horizontal && Math.abs(dx) >= threshold
                && Math.abs(dx) >= dy * 1.5F) {
            // Leftward travel (negative dx) gives 1, the next page; rightward travel gives -1.
            direction = dx < 0.0F ? 1 : -1;
        }
        cancel();
        return direction;
    }

    static int target(int page, int count, int direction) {
        int target = page + direction;
        // For example, page 4 of 5 with direction 1 gives 5, which is out of range, so 4 is kept.
        return direction == 0 || count <= 0 || target < 0 || target >= count ? page : target;
    }
}
