package com.game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import unnamed.Animator;

public final class Battle extends Canvas implements Runnable {
	private static int state;
	private static ButtonMap assets;
	public static byte mode;
	public static Vector globalObjects;
	private byte nextState;
	public static byte turnPhase;
	private IntroAnimation intro;
	private Vector bagList;
	private EnemyAi dialog2;
	private Animator attackMarker;
	private DialogBox battleView;
	private int frameCount;
	private Image buttonImage0;
	private Image buttonImage1;
	private Image buttonImage2;
	private Image buttonImage3;
	private boolean introDone;
	private Image helpImage0;
	private Image helpImage1;
	private Image attackIcon;
	private Image mpBarImage;
	private Image hpBarImage;
	private int pressedKey = 9999;
	private short cameraX2;
	private boolean loading;
	public static MusicPlayer scene;
	private int frameCounter;
	private boolean exitRequested = false;
	private Image background;
	private int returnState;
	private static short objectiveId = 0;
	private static short completedObjective = -1;
	private static byte lastMenuIndex = -1;
	private static byte hoverIndex = -1;
	private static int deadEnemyId = -1;
	private static byte deadTaskId;
	private static boolean deadEnemyPending;
	private Hero hero;
	private byte loadProgress;
	private ScriptRunner dialog;
	private boolean battleEnded;
	private static Game gameData;
	public static boolean paused = false;
	public static boolean autoAdvance = false;
	private int cameraTargetY;
	private int cameraTargetX;
	public Vector attackCells;
	public static boolean objectiveDone;
	public Vector effects;
	private int battleTargetY;
	private int cameraSteps;
	
	private boolean awaitingInput;
	public static GameMIDlet midlet;

	public final void run() {
		// Game Loop
		while (introDone)
			try {
				long startTime = System.currentTimeMillis();
				Battle battle = this;
				// While a script runs, normal game logic is skipped and the script is stepped
				// instead.
				if (!ScriptRunner.running) {

					if (state == 5) {
						// 剧情加载
						if (objectiveId == completedObjective && !battle.awaitingInput && hoverIndex != -1) {
							// 打印场景ID：
							System.out.println("obj_huihe=" + completedObjective + "obj_taskId=" + hoverIndex);
							// 执行完这个shceme 之后hoverIndex=-1;
							battle.dialog.initScript(hoverIndex);
							// Cleared before the script starts so this trigger fires only once;
							// awaitingInput keeps it from firing again.
							hoverIndex = -1;
							completedObjective = -1;
							ScriptRunner.running = true;
							ScriptRunner.waiting = true;
							battle.awaitingInput = true;
						}
						if (autoAdvance && Game.soundOn && battle.battleEnded) {
							// battleTargetY of -1 means no script is queued; the hero must have
							// stopped moving first.
							if (battle.battleTargetY != -1 && !battle.hero.moving) {
								battle.dialog.initScript((byte) battle.battleTargetY);
								battle.battleEnded = false;
								autoAdvance = false;
								battle.battleTargetY = -1;
								ScriptRunner.running = true;
								ScriptRunner.waiting = true;
							}
						}
						if (Game.party.length == 0 && lastMenuIndex != -1) {
							battle.dialog.initScript(lastMenuIndex);
							scene.close();
							scene.play(3);
							lastMenuIndex = -1;
							ScriptRunner.running = true;
							ScriptRunner.waiting = true;
                        }
                        
						// The death script waits until no party member's t equals deadEnemyId;
						// until then the flag stays set and is checked again every frame.
						if (deadEnemyPending) {
							boolean objectiveCompleted = true;
                            for (int k = 0; k < Game.party.length; k++) {
                                if (Game.party[k].t == deadEnemyId) {
                                    objectiveCompleted = false;
                                    break;
                                }
                            }

							if (objectiveCompleted) {
                               System.out.println("ifDeadEnemyId:" + deadEnemyId + "ifDeadTaskId:" + deadTaskId);
								battle.dialog.initScript(deadTaskId);
								deadEnemyId = -1;
								ScriptRunner.running = true;
								ScriptRunner.waiting = true;
								deadEnemyPending = false;
							}
						}
					}
//                  游戏逻辑模块
					switch (state) {
						case 1: {
							IntroAnimation anim = battle.intro;
							switch (IntroAnimation.state) {
								case 0:
									// The counter runs to 10 before switching, so state 0 lasts 11
									// frames. State 1 is not advanced here.
									if (anim.frameCounter < 10) {
										anim.frameCounter++;
									} else {
										IntroAnimation.state = 1;
										anim.frameCounter = 0;
									}
									break;
								case 2:
									if (anim.frameCounter < 20) {
										anim.frameCounter++;
									} else {
										IntroAnimation.state = 3;
										anim.frameCounter = 0;
									}
									break;
								case 3:
									if (anim.frameCounter < 38) {
										anim.frameCounter++;
									} else {
										IntroAnimation.state = 4;
										anim.frameCounter = 0;
									}
									break;
								case 4:
									if (anim.frameCounter < 20) {
										anim.owner.enterState(1, 18);
									}
									break;
								case 5:
									if (anim.frameCounter < 30) {
										anim.frameCounter++;
									} else {
										IntroAnimation.state = 4;
										anim.frameCounter = 0;
									}
							}
							break;
						}
						case 3:
							Battle self = battle;
							switch (battle.nextState) {
								case 0:
									// Progress grows by 5 per frame, so a phase takes 20 frames,
									// and each case runs exactly once when progress equals its
									// value. Every case value must be a multiple of 5 up to 100,
									// or it never runs.
									if (self.loadProgress < 100) {
										self.loadProgress += 5;
										switch (self.loadProgress) {
											case 5:
												// font和字符
												MatrixFont.getInstance().load("font");
												Battle.this.bagList = new Vector();
												break;

											case 15:
												assets = new ButtonMap();
												gameData = new Game();
												Game.init();
												break;
											case 45:
												self.effects = new Vector();
												Battle.globalObjects = new Vector();
												self.attackCells = new Vector(5, 2);

												break;
											case 55:
												self.buttonImage0 = UiGraphics.loadImage("/uisp/b0.png");
												self.buttonImage1 = UiGraphics.loadImage("/uisp/b1.png");
												self.buttonImage2 = UiGraphics.loadImage("/uisp/b2.png");
												self.buttonImage3 = UiGraphics.loadImage("/uisp/b3.png");

												self.helpImage0 = UiGraphics.loadImage("/uisp/help0.png");
												self.helpImage1 = UiGraphics.loadImage("/uisp/help1.png");

												break;

											case 85:
												self.dialog = new ScriptRunner(self);
												break;
										}
									} else {
										self.enterState(3, 2);
										// Reset so the next loading phase counts from zero again.
										self.loadProgress = 0;
									}
									break;
								case 1:
									if (self.loadProgress < 100) {
										self.loadProgress += 5;
										switch (self.loadProgress) {
											case 5:
												// EnemyAi 敌人人工智能
												Battle.this.dialog2 = new EnemyAi();
												break;
											case 10:
												// DialogBox 对话框
												Battle.this.battleView = new DialogBox(self);
												break;
											case 15:
												self.background = UiGraphics.loadImage("/select.png");
												break;

											case 55:
												self.mpBarImage = UiGraphics.loadImage("/ui/num1.png");
												self.hpBarImage = UiGraphics.loadImage("/ui/num2.png");
												self.attackIcon = UiGraphics.loadImage("/ui/num3.png");
												break;

										}
										// This break leaves only the nextState switch, so the
										// music restart below runs once, on the frame loading
										// reaches 100, not on every loading frame.
										break;
									} else if (!self.exitRequested) {
										// Remember the state being left before switching to state
										// 4.
										self.returnState = state;
										state = 4;
										mode = 0;
										self.enterGate(turnPhase);
										self.enterState(3, 5);
										self.awaitingInput = false;
										battle.deadEnemyPending = false;
										ScriptRunner.running = true;
									} else {
										self.enterGate(turnPhase);
										self.enterState(3, 5);
										mode = 0;
										self.loadProgress = 0;
										self.awaitingInput = false;
										battle.deadEnemyPending = false;
										ScriptRunner.running = true;

									}

									Battle.scene.close();
									System.out.println("播放音乐1");
									Battle.scene.play(1);
									break;
								case 2:
									if (self.loadProgress < 100) {
										self.loadProgress += 5;
										switch (self.loadProgress) {
										}
									} else {
										self.loadProgress = 0;
										self.resetBattle();
									}
									break;
							}
							break;
						case 5:
							switch (mode) {
								case 3:
									battle.hero.updateMove();
									break;
								case 7:
									battle.handleEvent();
									break;
								case 8:
									battle.resetState();
									break;

								case 11:

									// 目标相机 X/Y，相机移动步数
									battle.followCamera(battle.cameraTargetX, battle.cameraTargetY, battle.cameraSteps);
									break;

							}
						// Case 5 falls through here, which only breaks.
						default:
							break;
					}
				} else {
					if (ScriptRunner.waiting) {
						battle.dialog.step();
					} else {
						battle.dialog.dispatch();
					}

					if (battle.battleView != null) {
						battle.battleView.tick();
					}
				}

				battle.frameCount++;
				if (battle.loading) {
					Battle self = battle;
					// A frameCounter of -1 keeps loading on indefinitely; otherwise it counts down
					// to zero and then clears loading.
					if (battle.frameCounter != -1) {
						if (self.frameCounter > 0) {
							self.frameCounter--;
						} else {
							self.loading = false;

						}
					}
				}

				Battle self = this;
				this.repaint();
				long elapsed = System.currentTimeMillis() - startTime;
				// Game.volume is the frame period in milliseconds. Sleep only for what is left of
				// it, e.g. volume 80 with 30 ms of work sleeps 50; a slow frame does not sleep.
				if (elapsed < Game.volume) {
					Thread.sleep(Game.volume - elapsed);
				}
			} catch (InterruptedException e) {
				InterruptedException ex = e;
				e.printStackTrace();
			}
	}

	protected final void pointerPressed(int x, int y) {
		System.out.println("触摸屏");
		keyPressed(assets.getButtonAt(x, y));
		// Stored so that the release reports the same button even if the pointer has moved; 9999
		// means no button held.
		this.pressedKey = assets.getButtonAt(x, y);
	}

	protected final void pointerReleased(int x, int y) {
		this.keyReleased(this.pressedKey);
		this.pressedKey = 9999;
	}
}
