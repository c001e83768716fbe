import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	boolean paused = false;
	public static boolean fastMode = false;
	public static int highByte = 133;
	public static int midLowByte = 0;
	public static int lowByte = 0;
	// four byte-sized values packed into one int, highest first
	public static int packedBytes = GameCanvas.highByte * 16777216 + GameCanvas.midHighByte * 65536 + GameCanvas.midLowByte * 256 + GameCanvas.lowByte;
	static int[] levelValues = new int[]
	{
	    76, 57, 38, 78, 62
	};
	static byte stepDelay = 20;
	int frameCount = 0;
	int selection;
	public static int screenWidth = 128;
	public static int screenHeight = 160;
	static int blendScale = 2;
	int animTick;
	boolean attackPending;
	boolean inMoveAnim;
	static boolean isSaving;
	static boolean battleActive;
	boolean aiTurn;
	static Actor[] activeSolids;
	static Actor[] activeTeam;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int battleTick;
	int heroId;
	boolean blockedFlag;
	int lastCell;
	public Vector effects = new Vector();
	int[] effectXs = new int[12];
	int[] effectYs = new int[12];
	public boolean autoPlay = false;
	public int pieceCount;
	public static byte[] settings = new byte[2];
	static ResourceArchive audioLoader;
	static ResourceArchive baseResources;
	static int errorColor = 16711680;
	static int textColor = 16777215;
	static int backgroundColor = 0;
	static Actor player;
	static Vector allActors = new Vector();
	static Vector partyList = new Vector();
	String[] labels;
	public static Random random = new Random();
	static Image[] effectImages = new Image[3];
	static Image cursorImage;
	ItemListMenu confirmDialog;
	ItemListMenu activeMenu;
	public String[] labels2;
	public static int gameState2;
	public int[] activeIndexes;
	public int[] enemyIndices;
	public int activeMember = -1;
	public int attackerSlot = -1;
	/**
	 * Offsets are indexed by team slot, so team arrays longer than three raise
	 * ArrayIndexOutOfBoundsException here.
	 */
	public final int[] enemyOffsetX = new int[]
	{
	    24, 0, -24
	};
	public final int[] enemyOffsetY = new int[]
	{
	    -12, 0, 12
	};
	public int baseX = Actor.idleX;
	public int baseY = Actor.idleY;
	public int baseX2 = Actor.activeX;
	public int baseY2 = Actor.activeY;
	public int animStartX;
	public int animStartY;
	public int animDeltaX;
	public int animDeltaY;
	/**
	 * Extra frames a held tick may repeat; spent by the hold logic in paintScene and reset to 2
	 * there.
	 */
	public int hitsLeft = 2;

	/**
	 * Paints one battle frame: heroes (activeTeam at baseX/baseY), then enemies (activeSolids at
	 * baseX2/baseY2), then the named effect while aiTurn, then every particle emitter. Painting
	 * also changes state: it starts bounces, holds battleTick, resets hitsLeft, adds emitters and
	 * calls enterState(58) when an effect runs out.
	 */
	private void paintScene(Graphics graphics)
	{
		int effectIdx;
		if(inMoveAnim)
		{
			String hitLabel = (new StringBuffer()).append("-").append(damageAmount).toString();
			Actor team[] = activeTeam;
			int offX = baseX;
			int offY = baseY;
			if(enemyTurn)
			{
				hitLabel = (new StringBuffer()).append("+").append(damageAmount).toString();
				team = activeSolids;
				offX = baseX2;
				offY = baseY2 - cursorImage.getHeight() - 10;
			} else
			{
				// The active member is drawn here only when it is not the enemy's turn; the loop
				// below skips it in that case, so it is drawn exactly once either way.
				activeTeam[activeMember].render(graphics, enemyOffsetX[activeMember], enemyOffsetY[activeMember]);
			}
			if(effectsDone)
			{
				// The default case marks one target; cases 1, 3, 6, 7 and 10 mark every team
				// member that is not flipped.
				switch(effectType)
				{
				default:
					if(battleTick == 1 && !enemyTurn)
					{
						team[activeMember].startBounce(3);
					}
					// The number rises 2 px per tick: at tick 3 it sits 11 px above offY plus the
					// slot offset.
					drawOutlinedString(graphics, hitLabel, (offX + enemyOffsetX[activeMember]) + 5, (offY + enemyOffsetY[activeMember]) - 5 - battleTick * 2, 0, textColor);
					break;

				case 1: // '\001'
				case 3: // '\003'
				case 6: // '\006'
				case 7: // '\007'
				case 10: // '\n'
					for(effectIdx = 0; effectIdx < team.length; effectIdx++)
					{
						if(team[effectIdx].flipped)
						{
							continue;
						}
						if(battleTick == 1 && !enemyTurn)
						{
							team[effectIdx].startBounce(3);
						}
						drawOutlinedString(graphics, hitLabel, (offX + enemyOffsetX[effectIdx]) + 5, (offY + enemyOffsetY[effectIdx]) - 5 - battleTick * 2, 0, textColor);
					}

					break;
				}
			} else
			{
				if(battleTick == 1)
				{
					activeTeam[activeMember].startBounce(3);
				}
				drawOutlinedString(graphics, (new StringBuffer()).append("-").append(damageAmount).toString(), (baseX + enemyOffsetX[activeMember]) + 5, (baseY + enemyOffsetY[activeMember]) - 5 - battleTick * 2, 0, textColor);
			}
			for(effectIdx = 0; effectIdx < activeTeam.length; effectIdx++)
			{
				if((enemyTurn || effectIdx != activeMember) && activeTeam[effectIdx].boxX > 0)
				{
					activeTeam[effectIdx].render(graphics, enemyOffsetX[effectIdx], enemyOffsetY[effectIdx]);
				}
			}

		} else
		if(isSaving && battleTick >= 6)
		{
			for(int j = 0; j < activeTeam.length; j++)
			{
				// The figure drawn is always activeTeam[enemyIndices[0]], both for that slot and
				// for any member whose boxX is not above 0.
				if(j == enemyIndices[0] || activeTeam[j].boxX <= 0)
				{
					// Tick 6 is held: while hitsLeft is above 0 battleTick is stepped back and a
					// hit spent, so with hitsLeft at 2 the frame repeats up to twice more. The
					// decrement stays, because it runs before the tick is saved into k.
					if(battleTick == 6)
					{
						if(hitsLeft > 0)
						{
							battleTick--;
							hitsLeft--;
						}
					}
					int k = battleTick;
					if(battleTick >= 7)
					{
						battleTick = 7;
					}
					// The tick is clamped to 7 only for the arc and then restored. Lift is (t-4)^3
					// - 27: t=4 gives -27, t=5 gives -26, t=6 gives -19, t=7 gives 0, so the
					// figure lands at tick 7 and stays there.
					int l = (battleTick - 4) * (battleTick - 4) * (battleTick - 4) - 27;
					// Horizontal travel is 18 px per tick past tick 5 plus a third of animDeltaX
					// per tick: at t=7 it is animStartX + 36 + 2*animDeltaX/3.
					int j1 = animStartX + (battleTick - 5) * 18 + ((battleTick - 5) * animDeltaX) / 3;
					int i1 = animStartY + (battleTick - 5) * 18 + ((battleTick - 5) * animDeltaY) / 3 + l;
					activeTeam[enemyIndices[0]].sinkOffset = l;
					activeTeam[enemyIndices[0]].render(graphics, j1, i1);
					battleTick = k;
					if(battleTick == 9)
					{
						hitsLeft = 2;
					}
				} else
				{
					activeTeam[j].render(graphics, enemyOffsetX[j], enemyOffsetY[j]);
				}
			}

		} else
		{
			for(int i = 0; i < activeTeam.length; i++)
			{
				if(activeTeam[i].boxX > 0)
				{
					activeTeam[i].render(graphics, enemyOffsetX[i], enemyOffsetY[i]);
				}
			}

		}
		if(attackPending)
		{
			for(int k = 0; k < activeSolids.length; k++)
			{
				if(k == activeIndexes[0])
				{
					// Same hold as the isSaving branch, but at tick 4; hitsLeft is reset to 2 once
					// battleTick reaches 8.
					if(battleTick == 4)
					{
						if(hitsLeft > 0)
						{
							battleTick--;
							hitsLeft--;
						}
					}
					int l1 = battleTick;
					if(battleTick >= 5)
					{
						battleTick = 5;
					}
					// Jump arc |(t-3)^5| - 32 over the clamped tick: t=1 gives 0, t=2 gives -31,
					// t=3 gives -32, t=4 gives -31, t=5 gives 0.
					int k1 = Math.abs((battleTick - 3) * (battleTick - 3) * (battleTick - 3) * (battleTick - 3) * (battleTick - 3)) - 32;
					// At the clamp t=5 the attacker sits at animStartX - 45 - animDeltaX, since
					// 5*animDeltaX/5 cancels the divisor.
					int i2 = (animStartX - battleTick * 9) - (battleTick * animDeltaX) / 5;
					int i3 = (animStartY - battleTick * 9) - (battleTick * animDeltaY) / 5 + k1;
					activeSolids[activeIndexes[0]].sinkOffset = k1;
					activeSolids[activeIndexes[0]].render(graphics, i2, i3);
					battleTick = l1;
					if(battleTick == 8)
					{
						hitsLeft = 2;
					}
				} else
				if(!activeSolids[k].flipped)
				{
					activeSolids[k].render(graphics, enemyOffsetX[k], enemyOffsetY[k]);
				}
			}

		} else
		if(battleActive)
		{
			if(battleTick == 1)
			{
				activeSolids[attackerSlot].startBounce(3);
			}
			drawOutlinedString(graphics, (new StringBuffer()).append("-").append(costAmount).toString(), baseX2 + enemyOffsetX[attackerSlot], (baseY2 + enemyOffsetY[attackerSlot]) - cursorImage.getHeight() - 10 - battleTick * 2, 0, textColor);
			for(int l = 0; l < activeSolids.length; l++)
			{
				if(!activeSolids[l].flipped)
				{
					activeSolids[l].render(graphics, enemyOffsetX[l], enemyOffsetY[l]);
				}
			}

		} else
		{
			for(int i1 = 0; i1 < activeSolids.length; i1++)
			{
				if(!activeSolids[i1].flipped)
				{
					activeSolids[i1].render(graphics, enemyOffsetX[i1], enemyOffsetY[i1]);
				}
			}

		}
		if(aiTurn)
		{
			drawOutlinedString(graphics, effectNames[effectType], 5, 5, backgroundColor, errorColor);
			switch(effectType)
			{
			case 0: // '\0'
				if(battleTick == 1)
				{
					if(effectImages == null)
					{
						break;
					}
					int j2 = 30;
					ParticleEmitter p = new ParticleEmitter(effectImages, j2);
					for(int k3 = 0; k3 < j2; k3++)
					{
						// Math.abs of the remainder keeps the start point on screen, 0 to width
						// minus one.
						int l3 = Math.abs(random.nextInt() % screenWidth);
						int k4 = Math.abs(random.nextInt() % screenHeight);
						// Velocity is a tenth of the gap to the target: start x 20 and target 80
						// give 6.
						int i5 = (((baseX2 + enemyOffsetX[activeMember]) - l3) + 0) / 10;
						int k5 = (((baseY2 + enemyOffsetY[activeMember]) - k4) + 0) / 10;
						int i6 = 15;
						p.spawn(k3, l3, k4, i5, k5, i6);
					}

					effects.addElement(p);
				}
				if(battleTick > 16)
				{
					enterState(58);
				}
				break;

			case 2: // '\002'
			{
				int k2 = Actor.idleX;
				int l2 = activeMember;
				Image gfxEffect = effectImages[0];
				if(gfxEffect == null)
				{
					break;
				}
				int i4 = 4;
				ParticleEmitter p = new ParticleEmitter(gfxEffect, i4);
				// An emitter of 4 particles is added on every paint while this effect runs, not
				// once.
				for(int l5 = 0; l5 < i4; l5++)
				{
					int j6 = k2 + enemyOffsetX[l2] + random.nextInt() % 30;
					int k6 = random.nextInt() % 20;
					int l6 = 10;
					p.spawn(l5, j6, 0, 0, k6, l6);
				}

				effects.addElement(p);
				if(battleTick > 9)
				{
					enterState(58);
				}
				break;
			}

			case 9: // '\t'
			{
				int m2 = baseX;
				int j3 = baseY;
				int i4 = activeMember;
				Image gfxEffect = effectImages[0];
				if(gfxEffect != null)
				{
					// Anchor 20 is Graphics.TOP | Graphics.LEFT. The image falls 5 px per tick;
					// particles spawn only at tick 4.
					graphics.drawImage(gfxEffect, m2 + enemyOffsetX[i4], battleTick * 5 + enemyOffsetY[i4], 20);
				}
				if(battleTick != 4)
				{
					if(battleTick > 4)
					{
						enterState(58);
					}
					break;
				}
				// Both frames are loaded on each paint where battleTick is 4.
				Image gfxFrames[] = new Image[2];
				gfxFrames[0] = baseResources.loadImage("/mg01.i");
				gfxFrames[1] = baseResources.loadImage("/mg02.i");
				int j4 = 40;
				ParticleEmitter p = new ParticleEmitter(gfxFrames, j4);
				for(int l6 = 0; l6 < j4; l6++)
				{
					int i7 = m2 + enemyOffsetX[i4];
					int j7 = j3 + enemyOffsetY[i4];
					int k7 = random.nextInt() % 10;
					int l7 = random.nextInt() % 10;
					int i8 = 20;
					p.spawn(l6, i7, j7, k7, l7, i8);
				}

				effects.addElement(p);
				if(battleTick > 4)
				{
					enterState(58);
				}
				break;
			}

			case 8: // '\b'
			{
				int k3 = baseX;
				int l4 = baseY;
				int k7 = 0;
				int i8 = 0;
				if(battleTick <= 5)
				{
					int ai[] = new int[3];
					ai[0] = 0;
					ai[1] = 16;
					ai[2] = -16;
					int ai2[] = new int[3];
					ai2[0] = 0;
					ai2[1] = -8;
					ai2[2] = 8;
					int k8 = battleTick % 2;
					for(int k9 = 0; k9 < ai.length; k9++)
					{
						if(effectImages[k8] == null)
						{
							continue;
						}
						graphics.drawImage(effectImages[k8], (((animStartX - 1 * battleTick * 16) - 1 * (battleTick * animDeltaX) / 5) + ai[k9] + i8) - 0, (((animStartY - 5 - 1 * battleTick * 4) - 1 * (battleTick * animDeltaY) / 5) + ai2[k9] + k7) - 0, 20);
					}

				} else
				if(battleTick <= 7)
				{
					for(int l8 = activeTeam.length - 1; l8 >= 0; l8--)
					{
						int ai3[] = new int[2];
						ai3[0] = 0;
						ai3[1] = 16;
						int ai4[] = new int[2];
						ai4[0] = 0;
						ai4[1] = 8;
						int l9 = 1;
						if(battleTick % 2 == 0)
						{
							l9 = 0;
						}
						for(int i10 = 0; i10 < ai3.length; i10++)
						{
							if(effectImages[l9] == null)
							{
								continue;
							}
							int k1 = ((k3 + enemyOffsetX[l8]) + ai3[i10] + i8) - 0;
							int j10 = ((l4 + enemyOffsetY[l8]) + ai4[i10] + k7) - 0;
							graphics.drawImage(effectImages[l9], k1, j10, 20);
						}

					}

				} else
				{
					int i9 = 1;
					if(battleTick % 2 == 0)
					{
						i9 = 0;
					}
					int ai5[] = new int[4];
					ai5[0] = 32;
					ai5[1] = 32;
					ai5[2] = -32;
					ai5[3] = -32;
					int ai6[] = new int[4];
					ai6[0] = 16;
					ai6[1] = -16;
					ai6[2] = 16;
					ai6[3] = -16;
					for(int i11 = 0; i11 < ai5.length; i11++)
					{
						// Entries 0 and 1 move right and 2 and 3 move left by 16 px per tick past
						// 7; even entries move down and odd ones up by 8. At tick 9 entry 0 sits
						// at (64, 32).
						if(i11 / 2 == 0)
						{
							ai5[i11] += (battleTick - 7) * 16;
						} else
						{
							ai5[i11] -= (battleTick - 7) * 16;
						}
						if(i11 % 2 == 0)
						{
							ai6[i11] += (battleTick - 7) * 8;
						} else
						{
							ai6[i11] -= (battleTick - 7) * 8;
						}
						if(effectImages[i9] == null)
						{
							continue;
						}
						int j11 = ((k3 + ai5[i11]) + i8) - 0;
						int k11 = ((l4 + ai6[i11]) + k7) - 0;
						graphics.drawImage(effectImages[i9], j11, k11, 20);
					}

				}
				if(battleTick > 16)
				{
					enterState(58);
				}
				break;
			}

			case 1: // '\001'
			{
				int l3 = (battleTick - 1) % 4;
				for(int i5 = 0; i5 < 6; i5++)
				{
					Image gfxEffect = effectImages[Math.abs(random.nextInt() % 3)];
					for(int j8 = 0; j8 < activeSolids.length; j8++)
					{
						if(activeSolids[j8].flipped || gfxEffect == null)
						{
							continue;
						}
						// frameWidth must not equal the image width, or the remainder by zero
						// throws ArithmeticException; Math.abs keeps the offset at or above 0.
						int l8 = Math.abs(random.nextInt() % (activeSolids[j8].frameWidth - gfxEffect.getWidth()));
						int k9 = (((baseX2 + enemyOffsetX[j8]) + l8 + 0) - 0) - 0;
						int i10 = ((((baseY2 + enemyOffsetY[j8]) + activeSolids[j8].frameHeight) - gfxEffect.getHeight()) - l3 * 8) - 0;
						graphics.drawImage(gfxEffect, k9, i10, 20);
					}

				}

				if(battleTick > 20)
				{
					enterState(58);
				}
				break;
			}

			case 3: // '\003'
			{
				int i4 = baseX2;
				int i5 = baseY2;
				int k5 = activeIndexes[0];
				int l5 = 0;
				if(battleTick < 4)
				{
					if(battleTick >= 2)
					{
						l5 = -55;
					}
					Image gfxEffect = effectImages[0];
					if(gfxEffect != null)
					{
						graphics.drawImage(gfxEffect, (i4 + enemyOffsetX[k5]) - 0, ((i5 + l5 + enemyOffsetY[k5]) - 30) - 0, 20);
					}
				} else
				if(battleTick == 4)
				{
					Image gfxEffect = effectImages[1];
					if(gfxEffect == null)
					{
						break;
					}
					int k4 = 15;
					ParticleEmitter p = new ParticleEmitter(gfxEffect, k4);
					for(int l6 = 0; l6 < k4; l6++)
					{
						int i7 = 0 - 0;
						int j7 = (i5 + enemyOffsetY[k5] - 85) - 0;
						int k7 = -1 * (Math.abs(random.nextInt() % 10) + 10);
						int l7 = 0 + (Math.abs(random.nextInt() % 10) + 5);
						int i8 = 10;
						p.spawn(l6, i4 + enemyOffsetX[k5] + i7, 0 + j7, k7, l7, i8);
					}

					effects.addElement(p);
				}
				if(battleTick > 13)
				{
					enterState(58);
				}
				break;
			}

			case 4: // '\004'
			{
				int j3 = baseX;
				int j4 = baseY;
				int i6 = activeMember;
				for(int l6 = 0; l6 < 20; l6++)
				{
					Image gfxEffect = effectImages[0];
					if(gfxEffect == null)
					{
						continue;
					}
					// The screen must be larger than the image in each axis for the same reason;
					// positions fall in 0 to size minus one.
					int j7 = Math.abs(random.nextInt() % (screenWidth - gfxEffect.getWidth()));
					int k7 = Math.abs(random.nextInt() % (screenHeight - gfxEffect.getHeight()));
					graphics.drawImage(gfxEffect, j7, k7, 20);
				}

				if(battleTick == 7 || battleTick == 8)
				{
					int ai7[] = new int[4];
					ai7[0] = 0;
					ai7[1] = 16;
					ai7[2] = 0;
					ai7[3] = 16;
					int ai8[] = new int[4];
					ai8[0] = 0;
					ai8[1] = 0;
					ai8[2] = -8;
					ai8[3] = -8;
					int j8 = 1;
					if(battleTick == 8)
					{
						j8 = 2;
					}
					for(int i7 = 0; i7 < ai7.length; i7++)
					{
						if(effectImages[j8] == null)
						{
							continue;
						}
						int j9 = ((j3 + enemyOffsetX[i6]) + ai7[i7]) - 0;
						int i9 = ((j4 + enemyOffsetY[i6]) + ai8[i7]) - 0;
						graphics.drawImage(effectImages[j8], j9, i9, 20);
					}

				}
				if(battleTick > 8)
				{
					enterState(58);
				}
				break;
			}

			case 5: // '\005'
			{
				// The whole screen flashes in textColor on every third animTick.
				if(animTick % 3 == 1)
				{
					graphics.setColor(textColor);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
				int l4 = baseX2;
				int j5 = baseY2;
				int l6 = activeIndexes[0];
				int l7 = 0; // X offset
				int j8 = 0; // Y offset
				int k9 = 0;
				// Odd ticks pass blendScale to drawSprite, even ticks pass 0.
				if(battleTick % 2 == 0)
				{
					k9 = 0;
				} else
				{
					k9 = blendScale;
				}
				if (battleTick <= 4)
				{
					Image gfxEffect1 = effectImages[0];
					if(gfxEffect1 != null)
					{
						drawSprite(graphics, gfxEffect1, (l4 + enemyOffsetX[l6]) - l7, ((j5 + enemyOffsetY[l6]) - 10) - j8, k9);
					}
				} else
				{
					Image gfxEffect1 = effectImages[0];
					if(gfxEffect1 != null)
					{
						drawSprite(graphics, gfxEffect1, (((animStartX - 1 * (battleTick - 4) * 11) - ((battleTick - 4) * animDeltaX) / 5) + 0) - l7, ((((animStartY - 10) - 1 * (battleTick - 4) * 11) - ((battleTick - 4) * animDeltaY) / 5) + 0) - j8, k9);
					}
				}
				if(battleTick > 9)
				{
					enterState(58);
				}
				break;
			}

			case 7: // '\007'
				for(int i7 = activeTeam.length - 1; i7 >= 0; i7--)
				{
					int ai10[] = new int[4];
					ai10[0] = -16;
					ai10[1] = 0;
					ai10[2] = 16;
					ai10[3] = 32;
					int ai11[] = new int[4];
					ai11[0] = -8;
					ai11[1] = 0;
					ai11[2] = 8;
					ai11[3] = 16;
					int k9 = 1;
					// Image 0 is used on ticks 1, 4, 7 and so on; image 1 otherwise.
					if((battleTick - 1) % 3 == 0)
					{
						k9 = 0;
					}
					for(int k10 = 0; k10 < ai10.length; k10++)
					{
						if(effectImages[k9] == null)
						{
							continue;
						}
						int l10 = ((baseX + enemyOffsetX[i7]) + ai10[k10]) - 0;
						int k11 = ((baseY + enemyOffsetY[i7]) + ai11[k10]) - 0;
						graphics.drawImage(effectImages[k9], l10, k11, 20);
					}

				}

				if(battleTick > 12)
				{
					enterState(58);
				}
				break;

			case 6: // '\006'
				if(aiTurn)
				{
					// Trail of 12 points: each entry moves down one slot, the head goes 6 px
					// further left and takes the Y the last entry had before the shift.
					int j6 = effectYs[effectYs.length - 1];
					for(int i7 = effectXs.length - 1; i7 > 0; i7--)
					{
						effectXs[i7] = effectXs[i7 - 1];
						effectYs[i7] = effectYs[i7 - 1];
					}

					effectXs[0] = effectXs[0] - 6;
					effectYs[0] = j6;
					for(int j7 = 0; j7 < effectXs.length; j7++)
					{
						int k7 = 1;
						int l7 = 0;
						// The head uses image 0, drawn 25 px further left; the rest of the trail
						// uses image 1.
						if(j7 == 0)
						{
							k7 = 0;
							l7 = -25;
						}
						Image gfxEffect = effectImages[k7];
						if(gfxEffect != null)
						{
							int i9 = ((animStartX + effectXs[j7]) + l7) - 0;
							int i10 = ((animStartY + effectYs[j7]) + 0) - 0;
							graphics.drawImage(gfxEffect, i9, i10, 20);
						}
					}

				}
				if(battleTick > 20)
				{
					enterState(58);
				}
				break;

			default:
				break;
			}
		}
		// Emitters are painted last so they sit above sprites; none are removed here.
		for(int k = 0; k < effects.size(); k++)
		{
			((ParticleEmitter)effects.elementAt(k)).paint(graphics);
		}

	}
	boolean effectsDone;
	int costAmount;
	int damageAmount;
	int effectType;
	static byte saveData[];
	public int autoInterval;
	public int autoCount;
	public int menuCursor;
	public boolean enemyTurn;

	/**
	 * Moves only active, enabled pieces. Vertical steps use half of moveStep, rounded down: a step
	 * of 5 moves 2 vertically.
	 */
	private static void movePiece(Actor piece, byte dir)
	{
		if(piece.active && piece.enabled)
		{
			switch(dir)
			{
			case 1: // '\001'
				piece.posY += piece.moveStep / 2;
				break;

			case 2: // '\002'
				piece.posX -= piece.moveStep;
				break;

			case 3: // '\003'
				piece.posY -= piece.moveStep / 2;
				break;

			case 4: // '\004'
				piece.posX += piece.moveStep;
				break;

			default:
				break;
			}
			piece.tickCounter++;
		}
	}

	/**
	 * listFlag 0 searches partyList, anything else allActors. Returns the first index whose group
	 * matches in that list, or -1.
	 */
	private static int findPieceIndex(int id, int listFlag)
	{
		Vector list = allActors;
		if(listFlag == 0)
		{
			list = partyList;
		}
		for(int i = 0; i < list.size(); i++)
		{
			if(id == ((Actor)list.elementAt(i)).group)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns the actor's id, not its index; name must not be null.
	 */
	private static int findPieceByName(String name)
	{
		for(int i = 0; i < allActors.size(); i++)
		{
			if(name.compareTo(((Actor)allActors.elementAt(i)).label) == 0)
			{
				return ((Actor)allActors.elementAt(i)).id;
			}
		}

		return -1;
	}

	/**
	 * Trigger tiles fire only on entering a new cell while gameState2 is 5; lastCell is updated
	 * every call so standing still does not fire again.
	 */
	private void updateHover(int speed)
	{
		player.setPoseMirrored(speed);
		int cell = tileIndex(player.posX + player.hitOffsetX + player.hitWidth / 2, player.posY + player.hitOffsetY + player.hitHeight / 2);
		int tileIdx;
		if((tileIdx = findTileIndex(cell)) != -1 && lastCell != cell && gameState2 == 5)
		{
			String scriptPath = (new StringBuffer()).append("/").append(labels[tileIdx]).toString();
			loadScript(audioLoader, scriptPath);
			gameState2 = 3;
		}
		lastCell = cell;
		player.speed = speed;
		int nextHero = -1;
		pieceCount = 0;
		// Each direction frame is tried in turn; pieceCount counts the moves that passed canMove.
		for(int j = 0; j < player.directionFrames.length; j++)
		{
			player.setPoseMirrored(player.directionFrames[j]);
			if(canMove(player))
			{
				moveHero(player.directionFrames[j]);
				pieceCount++;
			} else
			if(heroId != 0)
			{
				nextHero = heroId;
			}
		}

		// heroId keeps the last nonzero id left by a failed try, or -1 when none was.
		heroId = nextHero;
		player.setPose(player.speed);
		recordPlayerHistory();
		restoreHistory();
		menuCursor++;
		// An encounter needs the player off a trigger tile and autoPlay, autoInterval and
		// autoCount to allow it; then it has a 1 in 60 chance per call, since the remainder's
		// absolute value spans 0 to 59.
		if(!fastMode && tileIdx == -1 && autoPlay && menuCursor > autoInterval && autoCount > 0 && Math.abs(random.nextInt() % 60) == 0)
		{
			startBattle();
		}
	}

	/**
	 * Tests one moveStep in the pose direction. The frame must stay inside the map in pixels;
	 * reaching the far edge counts as outside.
	 */
	private boolean canMove(Actor piece)
	{
		blockedFlag = false;
		int candidateX = piece.posX + piece.hitOffsetX;
		int candidateY = piece.posY + piece.hitOffsetY;
		int frameX = piece.posX;
		int frameY = piece.posY;
		switch(piece.pose)
		{
		case 1: // '\001'
			candidateY += piece.moveStep;
			frameY += piece.moveStep;
			break;

		case 2: // '\002'
			candidateX -= piece.moveStep;
			frameX -= piece.moveStep;
			break;

		case 3: // '\003'
			candidateY -= piece.moveStep;
			frameY -= piece.moveStep;
			break;

		case 4: // '\004'
			candidateX += piece.moveStep;
			frameX += piece.moveStep;
			break;

		default:
			break;
		}
		if(frameX < 0 || frameY < 0 || frameX + piece.frameWidth >= mapWidth * tileWidth || frameY + piece.frameHeight >= mapHeight * tileHeight)
		{
			if(piece.id == 0)
			{
				heroId = -1;
			}
			return false;
		}
		// Nine hitbox points, the corners, edge midpoints and centre, must all be walkable;
		// blockedFlag is set by the first that fails.
		if(!isFreeCell(piece, candidateX + piece.hitWidth / 2, candidateY))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth / 2, candidateY + piece.hitHeight))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX, candidateY + piece.hitHeight / 2))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth, candidateY + piece.hitHeight / 2))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX, candidateY))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth, candidateY))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth, candidateY + piece.hitHeight))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX, candidateY + piece.hitHeight))
		{
			return false;
		}
		if(!isFreeCell(piece, candidateX + piece.hitWidth / 2, candidateY + piece.hitHeight / 2))
		{
			return false;
		}
		boolean canPass = true;
		for(int k = 0; k < allActors.size(); k++)
		{
			Actor other;
			// Only actor 0 or actors that are not awake can block, never the piece itself; since k
			// is never negative, k <= 0 means k == 0.
			if((!(other = (Actor)allActors.elementAt(k)).awake || k <= 0) && !other.equals(piece) && overlapsView((Actor)allActors.elementAt(k)))
			{
				if(other.containsPoint(candidateX, candidateY))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX + piece.hitWidth, candidateY))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX, candidateY + piece.hitHeight))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX + piece.hitWidth, candidateY + piece.hitHeight))
				{
					canPass = false;
				} else
				if(other.containsPoint(candidateX + piece.hitWidth / 2, candidateY + piece.hitHeight / 2))
				{
					canPass = false;
				}
				// Only the first collision is handled. The script loads only while player.boxX is
				// above 0, but gameState2 is set to 3 either way.
				if(!canPass)
				{
					if(!piece.equals(player) && k == 0 && piece.selected && piece.boxX > 0 && gameState2 == 5 && activeMenu == null)
					{
						heroId = piece.id;
						if(player.boxX > 0)
						{
							String scriptPath = piece.altPath;
							loadScript(audioLoader, scriptPath);
						}
						gameState2 = 3;
					}
					if(piece.equals(player))
					{
						heroId = other.id;
						Actor found;
						if((found = findObject(heroId)) != null && gameState2 == 5 && activeMenu == null && found.active)
						{
							found.setPoseMirrored(player.pose);
							if(player.boxX > 0)
							{
								String scriptPath = found.altPath;
								loadScript(audioLoader, scriptPath);
							}
							gameState2 = 3;
						}
					}
					break;
				}
			}
		}

		return canPass;
	}

	/**
	 * Sets blockedFlag on failure but never clears it; canMove clears it first.
	 */
	private boolean isFreeCell(Actor piece, int x, int y)
	{
		if(!canWalk(tileIndex(x, y)))
		{
			blockedFlag = true;
			return false;
		}
		return true;
	}

	private void updateSoundLabel()
	{
		String label = onOffLabels[0];
		// settings[0] of 0 selects onOffLabels[1], any other value onOffLabels[0]. confirmDialog
		// must exist and its first item is replaced.
		if(settings[0] == 0)
		{
			label = onOffLabels[1];
		}
		soundLabel[0] = (new StringBuffer()).append("\u97f3\u6548\uff1a").toString();
		confirmDialog.items[0] = (new StringBuffer()).append(soundLabel[0]).append(label).toString();
	}

	static final String mainMenuItems[] =
	{
	    "\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e", "\u8fd4\u56de\u4e3b\u83dc\u5355"
	};
	static final String soundLabel[] =
	{
	    "\u97f3\u6548\uff1a"
	};
	static final String onOffLabels[] =
	{
	    "\u5f00", "\u5173"
	};

}
