/*
 * A software rasterizer and text helper that draws through the Graphics object MainCanvas.paint
 * stores in graphics. projectPoint maps a 3D point into screenX and screenY. Callers place
 * vertices in xs and ys; fillPolygon then turns them into per-row left and right spans through
 * buildEdges, while drawPolygonOutline draws their edges. drawText adds wrapping, shadow, gradient
 * and stretch effects to text. drawScaledTile and drawSpriteTile shrink an image by drawing it as
 * a grid of clipped cells. Results and scan state live in public fields, so one instance serves
 * one drawing sequence at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Renderer {

    public int width = 0;
    public GameData gameData;
    public Graphics graphics;
    /**
     * Holds one entry per screen row from 0 to screenHeight inclusive: leftX stores the left end
     * of each row's span as built by buildEdges, and rightX stores the right end.
     */
    public int[] leftX;
    public int[] rightX;
    public int screenX;
    public int screenY;
    /**
     * These are the vertex buffers for polygons; the polygon methods read indices vtxStart through
     * vtxEnd, so those indices must be below 10.
     */
    public int[] xs = new int[10];
    public int focalX;
    public int[] ys = new int[10];
    public int focalY;
    public int perspective;
    public int depth;
    public int nearDepth;
    public int projectedDepth;
    public int offsetX;
    public int offsetY;
    public int wrapCount = 0;
    public int scanY = 0;
    public int edgeEnd = 0;
    public int edgeStart = 0;
    public int fixedX = 0;
    public int minY = 0;
    public int maxY = 0;

    public Renderer(MainCanvas canvas, GameData theGame) {
        System.out.println("Init Serv Optional....");
        gameData = theGame;
        leftX = new int[gameData.screenHeight + 2];
        rightX = new int[gameData.screenHeight + 2];
        focalX = 5000;
        focalY = 5000;
        perspective = 23;
        depth = 10000;
        // nearDepth is depth / 4, which is 2500, the smallest divisor projectPoint allows.
        nearDepth = depth >> 2;
        // These offsets place the projected origin one pixel left of and five pixels above the
        // game data's centre.
        offsetX = -1 + gameData.centerX;
        offsetY = -5 + gameData.centerY;
        width = gameData.screenWidth;
    }

    public final void projectPoint(int x, int y, int z) {
        // Example: z = 100 gives 100 * 23 + 10000 = 12300, so x = 246 lands 246 * 5000 / 12300 =
        // 100 pixels right of offsetX. A z of -327 or less would give a depth below 2500, so the
        // depth is clamped there.
        projectedDepth = z * perspective + depth;
        if (projectedDepth < nearDepth) {
            projectedDepth = nearDepth;
        }
        screenX = x * focalX / projectedDepth + offsetX;
        // The result is negated because screen y grows downward.
        screenY = -(y * focalY / projectedDepth) + offsetY;
    }

    public final int drawText(String thisString, int x, int y, int flags) {
        // The low 16 bits carry the Graphics anchor. The values 131072, 262144, 524288 and 1048576
        // select the shadow, gradient, stretch and word-wrap effects respectively.
        int anchor = flags & 65535;
        int savedColor = graphics.getColor();
        // An anchor without TOP is turned into a TOP anchor by moving y up one font height; the
        // shadow, gradient and stretch branches then draw with this converted anchor.
        if ((anchor & Graphics.TOP) == 0) {
            y -= gameData.fontHeight;
            anchor = anchor & ~(Graphics.BOTTOM | Graphics.BASELINE) | Graphics.TOP;
        }
        if ((flags & 1048576) != 0) {
            // word-wrapped text
            int savedFlags = flags & -1048577;
            int lineStart = 0;
            int lastSpace = -1;
            // The flag value 8 is Graphics.RIGHT. For right-anchored text the break is placed at
            // the space itself, so the space starts the next line; otherwise the break falls one
            // past the space, which leaves the space at the end of the current line.
            int spaceAdjust = (flags & 8) != 0 ? 0 : 1;
            int searchPos = 0;
            wrapCount = 0;
            String padded;
            int endLimit;
            // Two spaces are appended so the search can find a space after the last word, and
            // endLimit is the padded length minus one. An empty string therefore gives an endLimit
            // of 1, draws nothing and returns 0.
            if ((endLimit = (padded = new StringBuffer().append(thisString).append("  ").toString()).length() - 1) > 1) {
                do {
                    // Each pass finds the next space; while the text from lineStart to that space
                    // still fits within width, that space becomes the candidate break.
                    if ((searchPos = padded.indexOf(32, searchPos + 1)) >= 0 && searchPos < endLimit && gameData.stringWidth(padded.substring(lineStart, searchPos)) <= width) {
                        lastSpace = searchPos + spaceAdjust;
                    } else {
                        // If no space fitted, a single word is wider than the line: the first
                        // index at which the prefix exceeds width, minus one, becomes the break
                        // point.
                        if (lastSpace == -1) {
                            int charThresh = 0;
                            for (int k = lineStart; k <= searchPos; k++) {
                                if (gameData.stringWidth(padded.substring(lineStart, k)) > width) {
                                    charThresh = k - 1;
                                    k = searchPos;
                                }
                            }
                            lastSpace = charThresh;
                        }
                        // Once the search reaches endLimit, the remaining text is drawn as the
                        // last line.
                        if (searchPos >= endLimit) {
                            gameData.drawString(padded.substring(lineStart, endLimit), x, y, savedFlags);
                        } else {
                            gameData.drawString(padded.substring(lineStart, lastSpace), x, y, savedFlags);
                            // After a line is drawn, y moves down one font height and the search
                            // restarts at the break. If the whole remainder already fits, it is
                            // drawn at once and the loop ends.
                            String wrappedSection = padded.substring(lastSpace, endLimit);
                            wrapCount++;
                            searchPos = lineStart = lastSpace;
                            lastSpace = -1;
                            y += gameData.fontHeight;
                            if (gameData.stringWidth(wrappedSection) < width) {
                                gameData.drawString(wrappedSection, x, y, savedFlags);
                                searchPos = endLimit;
                            }
                        }
                    }
                } while (searchPos < endLimit);
            }
            // The method returns the number of breaks made. wrapCount is reset only in this
            // branch, so the other branches return whatever count the last wrapped call left
            // behind.
            return wrapCount;
        }
        if ((flags & 131072) != 0) {
            // drop shadow
            graphics.setColor(0);
            graphics.drawString(thisString, x + 1, y + 1, anchor);
            graphics.setColor(savedColor);
            graphics.drawString(thisString, x, y, anchor);
        } else if ((flags & 262144) != 0) {
            // shadow plus colour gradient brightening towards the bottom
            gameData.beginClip();
            // savedColor is loaded into the red, green and blue fields, which the loop below then
            // lightens.
            gameData.setColorComponents(savedColor);
            graphics.setColor(0);
            graphics.drawString(thisString, x + 1, y + 1, anchor);
            // Each pass redraws the text clipped to a band that loses k rows at the top and k + 1
            // rows at the bottom, so the inner rows are painted last. Once k passes a quarter of
            // the font height, each colour component moves halfway to 255 on every pass: red 100
            // becomes 177, then 216.
            for (int k = 0; k < gameData.halfFontHeight; k += 2) {
                if (k > gameData.halfFontHeight >> 1) {
                    gameData.red += 255 - gameData.red >> 1;
                    gameData.green += 255 - gameData.green >> 1;
                    gameData.blue += 255 - gameData.blue >> 1;
                }
                graphics.setColor(gameData.red, gameData.green, gameData.blue);
                graphics.setClip(0, y + k, gameData.screenWidth, gameData.fontHeight - (k << 1) - 1);
                graphics.drawString(thisString, x, y, anchor);
            }
            gameData.endClip();
        } else if ((flags & 524288) != 0) {
            // vertically stretched text drawn one scanline at a time
            if ((flags & Graphics.TOP) == 0) {
                // This tests the original flags, so text that was not TOP-anchored, and was
                // already moved up one font height, is moved back down by half a font height.
                y += gameData.halfFontHeight;
            }
            gameData.beginClip();
            // The loop covers twice the font height in rows. Row k shows row k >> 1 of the text,
            // so every text row appears twice and the text is drawn at double height.
            for (int k = 0; k < gameData.fontHeight << 1; k++) {
                graphics.setClip(0, y + k, gameData.screenWidth, 1);
                graphics.drawString(thisString, x, y + k - (k >> 1), anchor);
            }
            gameData.endClip();
        }
        return wrapCount;
    }

    /**
     * Draws one frame of image tileIdx scaled to the span from minY to maxY and centred on
     * centerX. Instead of resampling, it splits the frame into a grid of cells and clips each cell
     * smaller, dropping the pixels around each cell's centre. A nonzero spread shifts the rows
     * left by spread times (tileCount - row), so the top row shifts furthest.
     */
    public final void drawScaledTile(int tileIdx, int frame, int centerX, int minY, int maxY, int spread) {
        // The non-short-circuit | evaluates both sides. Drawing is skipped when the span lies
        // entirely below or above the screen.
        if ((minY > gameData.screenHeight) | (maxY < 0)) {
            return;
        }
        int frameIdx = frame + gameData.frameBase[tileIdx];
        int clampedHeight = maxY - minY + 1;
        // The scaled width keeps the frame's aspect ratio; for example, a 30x60 frame given a
        // 30-row span comes out 15 pixels wide.
        int clampedWidth = gameData.frameWidths[frameIdx] * clampedHeight / gameData.frameHeights[frameIdx];
        short nativeW;
        // When the scaled width is within 5 pixels of the native width, or larger than it, and
        // spread is 0, the frame is drawn unscaled instead.
        if (((nativeW = gameData.frameWidths[frameIdx]) - clampedWidth < 6) & (spread == 0)) {
            gameData.drawFrame(tileIdx, frameIdx - gameData.frameBase[tileIdx], centerX, minY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        short nativeH = gameData.frameHeights[frameIdx];
        // Both dimensions are capped at the native size, so this method only ever shrinks a frame.
        if (clampedWidth - nativeW > 0) {
            clampedWidth = nativeW;
        }
        if (clampedHeight - nativeH > 0) {
            clampedHeight = nativeH;
        }
        int tileCount = 3;
        // Below half the native height, a 2x2 grid is used instead of a 3x3 grid.
        if (clampedHeight < nativeH >> 1) {
            tileCount = 2;
        }
        int tileW = nativeW / tileCount;
        int tileH = nativeH / tileCount;
        int scaledW = clampedWidth / tileCount;
        int scaledH = clampedHeight / tileCount;
        // Each cell keeps its centre. The source is shifted by half the pixels trimmed from a
        // cell, and every later cell adds the full trim. Example: native width 60 scaled to 30
        // gives tileW 20, scaledW 10, offset 5 and step 10, so the columns show source x 5..14,
        // 25..34 and 45..54.
        int scaledOffX = tileW - scaledW >> 1;
        int scaledOffY = tileH - scaledH >> 1;
        int currentX = centerX - (clampedWidth >> 1);
        int currentY = minY;
        // Subtracting the frame offsets places the chosen frame's pixels, rather than the image
        // origin, inside the cells.
        int originX = currentX - gameData.frameOffsetX[frameIdx] - scaledOffX;
        int originY = currentY - gameData.frameOffsetY[frameIdx] - scaledOffY;
        int stepX = tileW - scaledW;
        int stepY = tileH - scaledH;
        int clipY = minY;
        int drawFromY = originY;
        for (int row = 0; row < tileCount; row++) {
            int clipX = centerX - (clampedWidth >> 1) - spread * (tileCount - row);
            int drawFromX = originX - spread * (tileCount - row);
            for (int col = 0; col < tileCount; col++) {
                graphics.setClip(clipX, clipY, scaledW, scaledH);
                graphics.drawImage(gameData.images[tileIdx], drawFromX, drawFromY, Graphics.TOP | Graphics.LEFT);
                drawFromX -= stepX;
                clipX += scaledW;
            }
            drawFromY -= stepY;
            clipY += scaledH;
        }
    }

    /**
     * Uses the same cell-trimming scale as drawScaledTile, but for a whole image, always as a 3x3
     * grid, with no spread, and with a 10-pixel tolerance before scaling is used.
     */
    public final void drawSpriteTile(int tileIdx, int centerX, int minY, int maxY) {
        if ((minY > gameData.screenHeight) | (maxY < 0)) {
            return;
        }
        int clampedHeight = maxY - minY + 1;
        int clampedWidth = gameData.imageWidth(tileIdx) * clampedHeight / gameData.imageHeight(tileIdx);
        int nativeW;
        if ((nativeW = gameData.imageWidth(tileIdx)) - clampedWidth < 10) {
            gameData.drawImage(tileIdx, centerX, minY, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int nativeH = gameData.imageHeight(tileIdx);
        if (clampedWidth - nativeW > 0) {
            clampedWidth = nativeW;
        }
        if (clampedHeight - nativeH > 0) {
            clampedHeight = nativeH;
        }
        int tileW = nativeW / 3;
        int tileH = nativeH / 3;
        int scaledW = clampedWidth / 3;
        int scaledH = clampedHeight / 3;
        int scaledOffX = tileW - scaledW >> 1;
        int scaledOffY = tileH - scaledH >> 1;
        int currentX = centerX - (clampedWidth >> 1);
        int currentY = minY;
        int originX = currentX - scaledOffX;
        int originY = currentY - scaledOffY;
        int stepX = tileW - scaledW;
        int stepY = tileH - scaledH;
        int clipY = minY;
        int drawFromY = originY;
        for (int row = 0; row < 3; row++) {
            int clipX = centerX - (clampedWidth >> 1);
            int drawFromX = originX;
            for (int col = 0; col < 3; col++) {
                graphics.setClip(clipX, clipY, scaledW, scaledH);
                graphics.drawImage(gameData.images[tileIdx], drawFromX, drawFromY, Graphics.TOP | Graphics.LEFT);
                drawFromX -= stepX;
                clipX += scaledW;
            }
            drawFromY -= stepY;
            clipY += scaledH;
        }
    }

    // Fills leftX/rightX per scanline from the polygon edges, using 7-bit fixed point.
    private int buildEdges(int vtxStart, int vtxEnd) {
        // The bounds start inverted and are widened by each vertex. The polygon is rejected with
        // -1 if it lies wholly above or below the screen, or if it is flat after clamping.
        minY = gameData.screenHeight;
        maxY = 0;
        for (int k = vtxStart; k <= vtxEnd; k++) {
            if (ys[k] >= maxY) {
                maxY = ys[k];
            }
            if (ys[k] <= minY) {
                minY = ys[k];
            }
        }
        if (minY > gameData.screenHeight) {
            return -1;
        }
        if (maxY < 0) {
            return -1;
        }
        if (maxY > gameData.screenHeight) {
            maxY = gameData.screenHeight;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxY == minY) {
            return -1;
        }
        // Edge k runs to k + 1, and the last edge closes back to vtxStart. Edges going down write
        // rightX and edges going up write leftX, so the vertices must be wound clockwise as seen
        // on the screen.
        for (int k = vtxStart; k <= vtxEnd; k++) {
            int prev;
            int curr;
            if (k < vtxEnd) {
                prev = k;
                curr = k + 1;
            } else {
                prev = vtxEnd;
                curr = vtxStart;
            }
            int spanY;
            if ((spanY = ys[curr] - ys[prev]) > 0) {
                // x is held times 128 so that fractional slopes accumulate. For example, dx 3 over
                // dy 8 gives a slope of 48, which advances x by 48/128 = 0.375 pixel per row.
                fixedX = xs[prev] << 7;
                int slope = (xs[curr] - xs[prev] << 7) / spanY;
                edgeStart = ys[prev];
                edgeEnd = ys[curr];
                if (edgeEnd > gameData.screenHeight) {
                    edgeEnd = gameData.screenHeight;
                }
                // For an edge starting above the screen, x is advanced by the rows that were
                // clipped off and scanning begins at row 0.
                if (edgeStart < 0) {
                    fixedX += slope * -edgeStart;
                    edgeStart = 0;
                }
                // Stepping before or after the store picks, for each row, the outer end of the
                // edge's run in that row: the larger x on right edges and the smaller x on left
                // edges.
                if (slope > 0) {
                    scanY = edgeStart;
                    while (scanY <= edgeEnd) {
                        fixedX += slope;
                        rightX[scanY] = fixedX >> 7;
                        scanY++;
                    }
                } else {
                    scanY = edgeStart;
                    while (scanY <= edgeEnd) {
                        rightX[scanY] = fixedX >> 7;
                        fixedX += slope;
                        scanY++;
                    }
                }
                // The final row is set exactly to the end vertex's x, which removes any rounding
                // drift.
                if (edgeEnd > 0) {
                    rightX[edgeEnd] = xs[curr];
                }
            } else if (spanY < 0) {
                fixedX = xs[curr] << 7;
                int slope = (xs[curr] - xs[prev] << 7) / spanY;
                edgeStart = ys[curr];
                edgeEnd = ys[prev];
                if (edgeEnd > gameData.screenHeight) {
                    edgeEnd = gameData.screenHeight;
                }
                if (edgeStart < 0) {
                    fixedX += slope * -edgeStart;
                    edgeStart = 0;
                }
                if (slope > 0) {
                    scanY = edgeStart;
                    while (scanY <= edgeEnd) {
                        leftX[scanY] = fixedX >> 7;
                        fixedX += slope;
                        scanY++;
                    }
                } else {
                    scanY = edgeStart;
                    while (scanY <= edgeEnd) {
                        fixedX += slope;
                        leftX[scanY] = fixedX >> 7;
                        scanY++;
                    }
                }
                if (edgeEnd > 0) {
                    leftX[edgeEnd] = xs[prev];
                }
            } else if (scanY >= 0 && scanY <= gameData.screenHeight) {
                rightX[scanY] = xs[prev];
            }
        }
        // A return of 0 means leftX and rightX hold valid spans for rows minY through maxY.
        return 0;
    }

    /**
     * Fills the polygon held in xs and ys from vtxStart to vtxEnd in the current colour.
     */
    public final void fillPolygon(int vtxStart, int vtxEnd) {
        if (buildEdges(vtxStart, vtxEnd) == -1) {
            return;
        }
        int bandH;
        // The band height is (height / 8) + 1, capped at 4: a 40-row polygon uses 4-row bands and
        // a 10-row polygon uses 2-row bands. Each band uses only its top row's span.
        if ((bandH = (maxY - minY >> 3) + 1) > 4) {
            bandH = 4;
        }
        scanY = minY;
        while (scanY < maxY) {
            graphics.fillRect(leftX[scanY], scanY, rightX[scanY] - leftX[scanY], bandH);
            scanY += bandH;
        }
        // The last band may extend past maxY using its top row's span, so that band is redrawn row
        // by row from its start to maxY to give an exact bottom edge.
        minY = scanY - bandH;
        scanY = minY;
        while (scanY <= maxY) {
            graphics.fillRect(leftX[scanY], scanY, rightX[scanY] - leftX[scanY], 1);
            scanY++;
        }
    }

    /**
     * Draws the closed outline, skipping it only when every vertex lies beyond the same screen
     * edge; a polygon whose vertices sit off different sides is still drawn.
     */
    public final void drawPolygonOutline(int vtxStart, int vtxEnd) {
        int allOffLeft = 1;
        int allOffRight = 1;
        int allOffTop = 1;
        int allOffBottom = 1;
        for (int k = vtxStart; k <= vtxEnd; k++) {
            // Each flag stays 1 only if every vertex passes that flag's test.
            allOffLeft &= xs[k] < 0 ? 1 : 0;
        }
        if (allOffLeft != 0) {
            return;
        }
        for (int k = vtxStart; k <= vtxEnd; k++) {
            allOffRight &= xs[k] > gameData.screenWidth ? 1 : 0;
        }
        if (allOffRight != 0) {
            return;
        }
        for (int k = vtxStart; k <= vtxEnd; k++) {
            allOffTop &= ys[k] < 0 ? 1 : 0;
        }
        if (allOffTop != 0) {
            return;
        }
        for (int k = vtxStart; k <= vtxEnd; k++) {
            allOffBottom &= ys[k] > gameData.screenHeight ? 1 : 0;
        }
        if (allOffBottom != 0) {
            return;
        }
        for (int k = vtxStart; k < vtxEnd; k++) {
            graphics.drawLine(xs[k], ys[k], xs[k + 1], ys[k + 1]);
        }
        graphics.drawLine(xs[vtxEnd], ys[vtxEnd], xs[vtxStart], ys[vtxStart]);
    }

    // Draws one 16x8 cell of a 4-column sheet, with an optional dark shadow box behind it.
    public final void drawShadowedBox(int tileIdx, int cellIdx, int x, int y, int shadowDepth) {
        int cellRow;
        // cellIdx is 1-based: cell n sits at column (n - 1) % 4 and row (n - 1) / 4, with cells 16
        // pixels wide and 8 pixels tall. For example, cellIdx 6 gives row 1, column 1 and source
        // (16, 8).
        int sourceX = cellIdx - 1 - ((cellRow = cellIdx - 1 >> 2) << 2) << 4;
        int sourceY = cellRow << 3;
        if (shadowDepth != 0) {
            graphics.setColor(40, 40, 40);
            // The shadow is a 16x8 dark grey box offset down and right by shadowDepth.
            graphics.setClip(x + shadowDepth, y + shadowDepth, 16, 8);
            graphics.fillRect(x + shadowDepth, y + shadowDepth, 16, 8);
        }
        graphics.setClip(x, y, 16, 8);
        // The whole sheet is drawn offset so that the chosen cell lands on (x, y), and the 16x8
        // clip hides the rest of the sheet.
        gameData.drawImage(tileIdx, x - sourceX, y - sourceY, 0);
    }
}
