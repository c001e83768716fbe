/*
 * Holds one battle or map character whose stats and hit box come from a fixed-size binary record
 * in GameCanvas.monsterData and whose images come from a cached sprite sheet. The constructor
 * reads that record, loads the frames, and then calls reset. render draws the character in battle
 * at a fixed party or enemy slot with its shadow, bounce, effect overlay, stat bars and bubble.
 * paintAtPosition draws it on the map at posX/posY, choosing images from downFrames or upFrames by
 * pose. setPose, moveWithin, stepMove and setEffect change the state those two drawing methods
 * read, and many choices also depend on shared GameCanvas statics such as riding, the held
 * direction keys and gameState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    public  int heading;
    public byte[] stepDirections = new byte[2];
    String label;
    int hp;
    int mp;
    int chargeSpeed;
    int chargeMax;
    int attack;

    int defense;

    /**
     * Both tables have 8 entries and hold each image index for two draws, so the walk cycle
     * changes image every second call; paintAtPosition may overwrite an entry that exceeds the
     * sheet size.
     */
    public int[] downFrames = new int[]{0, 0, 1, 1, 0, 0, 2, 2};
    public int[] upFrames = new int[]{3, 3, 4, 4, 3, 3, 5, 5};
    /**
     * Shared by render and paintAtPosition, which each advance it by one per draw and wrap it from
     * 8 back to 0.
     */
    int animIndex = -1;
    /**
     * Selects the frame table in paintAtPosition: 1 uses downFrames and 2 uses upFrames.
     */
    int animMode = 1;
    boolean animated = false;
    int id;
    byte kind;
    /**
     * Read cursor into GameCanvas.monsterData, which readShort advances by 2 bytes per call.
     */
    int dataPos;
    boolean movable;
    boolean enabled;
    int frameWidth;
    int frameHeight;
    int attackRange;
    int attackType;
    int moveStep;
    public boolean selected;
    String resourcePath;
    String talkScript;
    String winScript;
    int screenX;
    int screenY;
    int posX;
    int posY;
    /**
     * Poses 5 to 8 choose the frame table and mirroring in paintAtPosition; reset sets pose 7.
     */
    byte pose;
    Image[] frames;
    int hitOffsetX;
    int hitOffsetY;
    int hitWidth;
    int hitHeight;
    /**
     * Timer for the effect overlay and the map jitter. It is advanced by frameDelay in render, by
     * frameDelay in paintAtPosition only when the view moved, and by one in stepMove.
     */
    int tickCounter;
    /**
     * Counts render calls from 0 to about 1000 and drives the enemy bobbing.
     */
    int frameTimer;
    int lastX;
    int lastY;
    /**
     * Horizontal shake in pixels that render decays by one per frame; between frames it is zero or
     * positive.
     */
    int bounceOffset;
    boolean effectActive;
    int effectDuration;
    Image effectImage;
    /**
     * Battle slot positions shared by every actor; render adds its slotX/slotY arguments to them.
     */
    public static int enemyX = 25;
    public static int partyX = 80;
    public static int partyY = 75;
    public static int enemyY = 20;
    public boolean inParty = false;
    public boolean showBubble = false;
    public int bubbleTick;
    public boolean defeated;
    /**
     * Subtracted from the shadow's y in render, so a larger value draws the shadow higher.
     */
    public int sinkOffset = 0;
    /**
     * Number of draws the marker stays above the sprite in paintAtPosition; 0 hides it.
     */
    public byte markTicks;
    /**
     * When true, paintAtPosition ignores pose, so animMode keeps its last value and no mirroring
     * is applied.
     */
    public boolean frozenPose;

    /**
     * Builds the actor for monster kind kind. The name, the record data and the image path are all
     * looked up by kind in GameCanvas tables, so kind must index all of them.
     */
    public Actor(int kind, int id) {
        this.id = id;
        this.kind = (byte) kind;
        this.label = GameCanvas.monsterNames[this.kind];
        // Each actor record is monsterRecordSize bytes long and the records start after a 2-byte header,
        // so kind 3 with monsterRecordSize 40 starts reading at byte 122.
        this.dataPos = 2 + (this.kind * GameCanvas.monsterRecordSize);
        // The record is read strictly in order, 18 shorts (36 bytes) in all; the unnamed reads
        // only advance the cursor past fields this class does not keep.
        readShort();
        readShort();
        this.hp = readShort();
        this.mp = readShort();
        this.chargeSpeed = readShort();
        this.chargeMax = readShort();
        readShort();
        this.attack = readShort();
        this.defense = readShort();
        this.frameWidth = readShort();
        this.frameHeight = readShort();
        this.attackRange = readShort();
        this.attackType = readShort();
        this.moveStep = readShort();
        this.hitOffsetX = readShort();
        this.hitOffsetY = readShort();
        this.hitWidth = readShort();
        this.hitHeight = readShort();
        this.resourcePath = new StringBuffer().append("/").append(GameCanvas.monsterDescriptions[this.kind]).toString();
        // The image path is looked up in commonArchive first, and sceneArchive is used only when
        // that lookup gives a negative index.
        ResourceArchive archive = GameCanvas.commonArchive.indexOf(this.resourcePath) >= 0 ? GameCanvas.commonArchive : GameCanvas.sceneArchive;

        this.frames = GameCanvas.getCachedImages(archive, this.resourcePath, this.frameWidth, this.frameHeight);
        // reset runs last so a new actor starts at the origin, enabled and movable, facing pose 7.
        reset();
    }

    /**
     * Clears both the battle screen offset and the map position but leaves animation, effect and
     * bubble state untouched.
     */
    public final void reset() {
        this.screenY = 0;
        this.screenX = 0;
        this.posY = 0;
        this.posX = 0;
        this.pose = 7;
        this.enabled = true;
        this.movable = true;
    }

    /**
     * Draws the actor at a fixed slot: partyX/partyY when inParty, enemyX/enemyY otherwise. The
     * offsets slotX and slotY are added to that slot.
     */
    public final void render(Graphics graphics, int slotX, int slotY) {
        // Both counters wrap so they never grow without bound across a long battle.
        if (this.tickCounter > 10000) {
            this.tickCounter = 0;
        }
        this.tickCounter += GameCanvas.frameDelay;
        if (this.frameTimer > 1000) {
            this.frameTimer = 0;
        }
        this.frameTimer++;
        // Colour 0 (black) is used for the shadow ellipse and also for the bar masks drawn later
        // in the party branch.
        graphics.setColor(0);
        // An odd bounce value flips sign for this frame. The code after the branches turns it
        // positive again and takes one off, so a bounce of 5 draws -5, then 4, -3, 2, -1 and 0.
        if (this.bounceOffset % 2 == 1) {
            this.bounceOffset = -this.bounceOffset;
        }
        if (this.inParty) {
            // The shadow ellipse sits at the hit-box offset, 2 pixels lower, and moves with the
            // bounce.
            graphics.fillArc((partyX + slotX) + this.bounceOffset + this.hitOffsetX, (((partyY + slotY) + this.hitOffsetY) + 2) - this.sinkOffset, this.hitWidth, this.hitHeight, 0, 360);
            // animIndex steps through the 8 entries of upFrames and wraps at 8. It starts at -1,
            // so the first frame drawn uses index 0.
            this.animIndex++;
            if (this.animIndex == 8) {
                this.animIndex = 0;
            }
            GameCanvas.drawImageAt(graphics, this.frames[this.upFrames[this.animIndex]], (partyX + slotX) + this.bounceOffset, partyY + slotY);
            // The overlay shows only until tickCounter, which setEffect resets to 0 and each
            // render raises by frameDelay, reaches effectDuration.
            if (this.tickCounter < this.effectDuration && this.effectActive) {
                switch (this.kind) {
                    case 0:
                        GameCanvas.drawImageAt(graphics, this.effectImage, ((partyX + slotX) + this.bounceOffset) - this.effectImage.getWidth() + 20, (partyY + slotY) - 30);
                        break;
                    case 1:
                        GameCanvas.drawImageAt(graphics, this.effectImage, ((partyX + slotX) + this.bounceOffset) - (this.effectImage.getWidth() / 2), (partyY + slotY) - (this.effectImage.getHeight() / 2));
                        break;
                    case 2:
                        // alternate between the two effect layouts every animation step
                        if ((this.tickCounter / GameCanvas.frameDelay) % 2 == 1) {
                            GameCanvas.drawTransformed(graphics, this.effectImage, ((partyX + slotX) + this.bounceOffset) - this.effectImage.getWidth(), partyY + slotY, GameCanvas.transRot180);
                            GameCanvas.drawTransformed(graphics, this.effectImage, (partyX + slotX) + this.bounceOffset, (partyY + slotY) - (this.effectImage.getHeight() / 2), GameCanvas.transMirrorRot180);
                            break;
                        }
                        GameCanvas.drawImageAt(graphics, this.effectImage, ((partyX + slotX) + this.bounceOffset) - ((this.effectImage.getWidth() - this.frameWidth) / 2), partyY + slotY);
                        GameCanvas.drawTransformed(graphics, this.effectImage, ((partyX + slotX) + this.bounceOffset) - ((this.effectImage.getWidth() - this.frameWidth) / 2), (partyY + slotY) + (this.frameHeight / 2), GameCanvas.transMirror);
                        break;
                }
            }
            // The bar image is centred over the sprite's frame width and sits directly above it;
            // anchor 20 is TOP|LEFT.
            graphics.drawImage(GameCanvas.hpBarImage, (partyX + slotX) + ((this.frameWidth - GameCanvas.hpBarImage.getWidth()) / 2), (partyY + slotY) - GameCanvas.hpBarImage.getHeight(), 20);
            // Each bar's filled width is its value scaled to 18 pixels. For example, hp 30 of
            // maxHp 120 gives 30*18/120 = 4, so the black rectangle below covers the other 14
            // pixels.
            int hpWidth = GameCanvas.hp[this.kind] * 18 / GameCanvas.maxHp[this.kind];
            int mpWidth = GameCanvas.mp[this.kind] * 18 / GameCanvas.maxMp[this.kind];
            int chargeWidth = GameCanvas.partyCharge[this.kind] * 18 / GameCanvas.chargeMax[this.kind];
            // cover the missing part of each 18px bar
            graphics.fillRect(((partyX + slotX) + ((this.frameWidth - GameCanvas.hpBarImage.getWidth()) / 2)) + 1 + hpWidth, ((partyY + slotY) - GameCanvas.hpBarImage.getHeight()) + 1, 18 - hpWidth, 2);
            graphics.fillRect(((partyX + slotX) + ((this.frameWidth - GameCanvas.hpBarImage.getWidth()) / 2)) + 1 + mpWidth, (((partyY + slotY) - GameCanvas.hpBarImage.getHeight()) + 1) + 3, 18 - mpWidth, 2);
            graphics.fillRect(((partyX + slotX) + ((this.frameWidth - GameCanvas.hpBarImage.getWidth()) / 2)) + 1 + chargeWidth, (((partyY + slotY) - GameCanvas.hpBarImage.getHeight()) + 1) + 6, 18 - chargeWidth, 2);
            // bubbleTick%2 alternates the bubble's y by 2 pixels on each draw, giving a small bob.
            if (this.showBubble) {
                this.bubbleTick++;
                if (this.bubbleTick > 1000) {
                    this.bubbleTick = 0;
                }
                // The party bubble is hidden during the enemy attack and the party damage display,
                // but its tick still advances.
                if (!GameCanvas.enemyAttacking && !GameCanvas.showingPartyDamage) {
                    graphics.drawImage(GameCanvas.adImage, (partyX + slotX) + ((this.frameWidth - GameCanvas.adImage.getWidth()) / 2), (((partyY + slotY) - GameCanvas.adImage.getHeight()) - GameCanvas.hpBarImage.getHeight()) - 2 + 2 * (this.bubbleTick % 2), 20);
                }
            }
        } else {
            graphics.fillArc((enemyX + slotX) + this.bounceOffset + this.hitOffsetX, (((enemyY + slotY) + this.hitOffsetY) + 2) - this.sinkOffset, this.hitWidth, this.hitHeight - 2, 0, 360);
            // bobbing switches between 0 and 1 every 4 render calls, so the enemy lifts on half of
            // the frames.
            int bobbing = (this.frameTimer / 4) % 2;
            // The lift is random each frame: |nextInt() % 5| + 1 gives 1 to 5 pixels.
            int bob = Math.abs(GameCanvas.random.nextInt() % 5) + 1;
            graphics.drawImage(this.frames[0], (enemyX + slotX) + this.bounceOffset, (enemyY + slotY) - (bobbing * bob), 20);
            if (this.showBubble) {
                this.bubbleTick++;
                if (this.bubbleTick > 1000) {
                    this.bubbleTick = 0;
                }
                graphics.drawImage(GameCanvas.adImage, (enemyX + slotX) + ((this.frameWidth - GameCanvas.adImage.getWidth()) / 2), ((enemyY + slotY) - GameCanvas.adImage.getHeight()) - 2 + 2 * (this.bubbleTick % 2), 20);
            }
        }
        if (Math.abs(this.bounceOffset) > 0) {
            this.bounceOffset = Math.abs(this.bounceOffset);
            this.bounceOffset--;
        }
    }

    /**
     * A new bounce starts only when none is running; a running one stays positive between frames
     * and is not restarted.
     */
    public final void startBounce(int height) {
        if (this.bounceOffset <= 0) {
            this.bounceOffset = height;
        }
    }

    /**
     * Draws the actor at its own world position posX/posY, offset by the view offset viewX/viewY.
     */
    public final void paintAtPosition(Graphics graphics, int viewX, int viewY) {
        // tickCounter only advances when the view offset changed since the last drawn frame, so
        // jitter and timing pause while the view is still.
        if (this.tickCounter > 9999) {
            this.tickCounter = 0;
        }
        if (this.lastX != viewX || this.lastY != viewY) {
            this.tickCounter += GameCanvas.frameDelay;
        }
        int shadowX = this.posX + viewX + this.hitOffsetX;
        int shadowY = this.posY + viewY + this.hitOffsetY;
        // While riding, party members of kind 1 and 2 are skipped here entirely.
        if (!(GameCanvas.riding && (this.kind == 1 || this.kind == 2) && this.inParty)) {
            graphics.setColor(0);
            // Kind 0 while riding gets a larger shadow: x -15, y -5, width +14 and height +8
            // relative to the normal one, matching the sprite's -18/-20 shift.
            if (!GameCanvas.riding || this.kind != 0) {
                graphics.fillArc(shadowX, shadowY + 2, this.hitWidth, this.hitHeight - 2, 0, 360);
            } else {
                graphics.fillArc((shadowX + 3) - 18, ((shadowY + 2) + 13) - 20, this.hitWidth + 14, (this.hitHeight - 2) + 10, 0, 360);
            }
            int jitter = 0;
            // Only in gameState 11, for a movable actor with attackRange 4 and attackType 1, the
            // sprite rises 1 pixel on odd tickCounter values.
            if (this.movable && this.attackRange == 4 && this.attackType == 1 && GameCanvas.gameState == 11) {
                jitter = this.tickCounter % 2;
            }
            int transform = 0;
            // Poses 1 to 4 leave animMode unchanged and draw unmirrored.
            if (!this.frozenPose) {
                switch (this.pose) {
                    case 5:
                        this.animMode = 2;
                        break;
                    case 6:
                        this.animMode = 2;
                        transform = GameCanvas.transMirror;
                        break;
                    case 7:
                        this.animMode = 1;
                        break;
                    case 8:
                        this.animMode = 1;
                        transform = GameCanvas.transMirror;
                        break;
                }
            }
            // For party members, animated tracks whether any direction key is held. When animated is
            // false, the frame is pinned to index 0 below.
            if ((GameCanvas.leftHeld || GameCanvas.rightHeld || GameCanvas.upHeld || GameCanvas.downHeld) && this.inParty) {
                this.animated = true;
            }
            if (!(GameCanvas.leftHeld || GameCanvas.rightHeld || GameCanvas.upHeld || GameCanvas.downHeld) && this.inParty) {
                this.animated = false;
            }
            // Kinds other than 0–2, and kind 0 while riding, always animate.
            if (this.kind != 0 && this.kind != 1 && this.kind != 2) {
                this.animated = true;
            }
            if (GameCanvas.riding && this.kind == 0) {
                this.animated = true;
            }
            // Only for this branch are animIndex, the marker and lastX/lastY updated; riding party
            // kinds 1 and 2 never reach it.
            if (!GameCanvas.riding || ((this.kind != 1 && this.kind != 2) || !this.inParty)) {
                this.animIndex++;
                if (this.animIndex == 8) {
                    this.animIndex = 0;
                }
                if (!this.animated) {
                    this.animIndex = 0;
                }
                if (this.frames != null) {
                    if (this.animMode == 1) {
                        // An out-of-range entry is clamped in place to the last image and stays
                        // clamped. With a 3-image sheet, for example, every upFrames entry of 3, 4
                        // or 5 becomes 2.
                        if (this.downFrames[this.animIndex] >= this.frames.length) {
                            this.downFrames[this.animIndex] = this.frames.length - 1;
                        }
                        if (GameCanvas.riding && this.kind == 0) {
                            GameCanvas.drawTransformed(graphics, this.frames[this.downFrames[this.animIndex]], (this.posX + viewX) - 18, ((this.posY + viewY) - jitter) - 20, transform);
                        } else {
                            GameCanvas.drawTransformed(graphics, this.frames[this.downFrames[this.animIndex]], this.posX + viewX, this.posY + viewY - jitter, transform);
                        }
                    }
                    if (this.animMode == 2) {
                        if (this.upFrames[this.animIndex] >= this.frames.length) {
                            this.upFrames[this.animIndex] = this.frames.length - 1;
                        }
                        if (GameCanvas.riding && this.kind == 0) {
                            GameCanvas.drawTransformed(graphics, this.frames[this.upFrames[this.animIndex]], (this.posX + viewX) - 18, ((this.posY + viewY) - jitter) - 20, transform);
                        } else {
                            GameCanvas.drawTransformed(graphics, this.frames[this.upFrames[this.animIndex]], this.posX + viewX, this.posY + viewY - jitter, transform);
                        }
                    }
                }
                // -1 keeps the stun marker shown until cleared
                if (this.markTicks > 0 || this.markTicks == -1) {
                    int width = GameCanvas.markImage.getWidth();
                    int height = GameCanvas.markImage.getHeight();
                    // The marker is centred over the frame width and drawn 2 pixels above the
                    // sprite, following the jitter.
                    int markX = ((this.posX + viewX) + (this.frameWidth / 2)) - (width / 2);
                    int markY = (((this.posY + viewY) - jitter) - 2) - height;
                    graphics.drawImage(GameCanvas.markImage, markX, markY, 20);
                    if (this.markTicks > 0) {
                        this.markTicks = (byte) (this.markTicks - 1);
                        if (this.markTicks < 0) {
                            this.markTicks = 0;
                        }
                    }
                }
                this.lastX = viewX;
                this.lastY = viewY;
            }
        }
    }

    /**
     * The hit box is tested inclusively at both edges. For example, posX 10, hitOffsetX 2 and
     * hitWidth 20 accept x from 12 to 32, and a disabled actor never matches.
     */
    public final boolean containsPoint(int x, int y) {
        if (this.enabled) {
            if (x < this.posX + this.hitOffsetX || y < this.posY + this.hitOffsetY || x > this.posX + this.hitOffsetX + this.hitWidth || y > this.posY + this.hitOffsetY + this.hitHeight) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Poses 5–8 also record a pair of direction frame numbers. Poses 1–4 leave stepDirections
     * unchanged.
     */
    public final void setPose(int newPose) {
        // Unknown values change nothing.
        switch (newPose) {
            case 1:
                this.pose = 1;
                return;
            case 2:
                this.pose = 2;
                return;
            case 3:
                this.pose = 3;
                return;
            case 4:
                this.pose = 4;
                return;
            case 5:
                this.pose = 5;
                this.stepDirections[0] = 1;
                this.stepDirections[1] = 4;
                return;
            case 6:
                this.pose = 6;
                this.stepDirections[0] = 1;
                this.stepDirections[1] = 2;
                return;
            case 7:
                this.pose = 7;
                this.stepDirections[0] = 3;
                this.stepDirections[1] = 4;
                return;
            case 8:
                this.pose = 8;
                this.stepDirections[0] = 3;
                this.stepDirections[1] = 2;
                return;
            default:
                return;
        }
    }

    /**
     * Each pose maps to its opposite: 1 and 3 swap, 2 and 4 swap, 5 and 8 swap, 6 and 7 swap. The
     * stepDirections pair is then set back to the pair of the requested pose, not the mirrored
     * one.
     */
    public final void setPoseMirrored(int newPose) {
        switch (newPose) {
            case 1:
                setPose(3);
                return;
            case 2:
                setPose(4);
                return;
            case 3:
                setPose(1);
                return;
            case 4:
                setPose(2);
                return;
            case 5:
                // setPose(8) writes pose 8's pair {3, 2}, which the next two lines then replace
                // with {1, 4}.
                setPose(8);
                this.stepDirections[0] = 1;
                this.stepDirections[1] = 4;
                return;
            case 6:
                setPose(7);
                this.stepDirections[0] = 1;
                this.stepDirections[1] = 2;
                return;
            case 7:
                setPose(6);
                this.stepDirections[0] = 3;
                this.stepDirections[1] = 4;
                return;
            case 8:
                setPose(5);
                this.stepDirections[0] = 3;
                this.stepDirections[1] = 2;
                return;
            default:
                return;
        }
    }

    public final void setEffect(int type, int duration) {
        switch (type) {
            case 0:
                // The effect image name is built from kind + 1, so kind 2 loads "/a3.i" from
                // commonArchive.
                this.effectImage = GameCanvas.commonArchive.loadImage(new StringBuffer().append("/a").append(this.kind + 1).append(".i").toString());
                this.effectDuration = duration;
                this.tickCounter = 0;
                break;
            default:
                break;
        }
        // effectActive is set for every type, even types that leave effectImage and effectDuration
        // unchanged.
        this.effectActive = true;
    }

    /**
     * Moves in direction dir (1 up, 2 right, 3 down, 4 left) only while the screenX/screenY offset stays
     * inside the bounds left..bottom. Vertical moves use half the step, so a moveStep of 5 moves 2
     * pixels vertically.
     */
    public final void moveWithin(int dir, int left, int top, int right, int bottom) {
        switch (dir) {
            case 1:
                // The bound is checked before the step, so the offset can pass it by up to one
                // step. For example, screenX 98 with right 100 and moveStep 5 ends at 103.
                if (this.screenY > top) {
                    this.screenY -= this.moveStep / 2;
                    // stepMove moves posX/posY by the same amount, so the screen offset and the
                    // map position stay in step.
                    stepMove(dir);
                    return;
                }
                return;
            case 2:
                if (this.screenX < right) {
                    this.screenX += this.moveStep;
                    stepMove(dir);
                    return;
                }
                return;
            case 3:
                if (this.screenY < bottom) {
                    this.screenY += this.moveStep / 2;
                    stepMove(dir);
                    return;
                }
                return;
            case 4:
                if (this.screenX > left) {
                    this.screenX -= this.moveStep;
                    stepMove(dir);
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Integer halving means a moveStep of 1 gives no vertical movement. Each call also advances
     * tickCounter by one.
     */
    public final void stepMove(int dir) {
        this.tickCounter++;
        switch (dir) {
            case 1:
                this.posY -= this.moveStep / 2;
                return;
            case 2:
                this.posX += this.moveStep;
                return;
            case 3:
                this.posY += this.moveStep / 2;
                return;
            case 4:
                this.posX -= this.moveStep;
                return;
            default:
                return;
        }
    }

    // reads an unsigned big-endian 16-bit value from the actor record data
    private int readShort() {
        // Masking with 255 stops the byte's sign from spreading, so a byte 0xFF reads as 255 and
        // results range from 0 to 65535.
        int high = GameCanvas.monsterData[this.dataPos] & 255;
        this.dataPos++;
        int low = GameCanvas.monsterData[this.dataPos] & 255;
        this.dataPos++;
        return (high << 8) | low;
    }
}
