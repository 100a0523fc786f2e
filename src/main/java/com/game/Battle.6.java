package com.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import unnamed.Animator;

public final class Battle extends Canvas implements Runnable {

    public static GameMIDlet midlet;
    public static byte          mode           = 0;        // 当前游戏模式
    private short markRow;
    private short markCol;

    private Hero hero;
    public Hero enemyHero;
    public static boolean paused = false;
    public Vector attackCells; // 攻击范围内的格子
    public Vector effects; // 移动范围内的格子
    public static Vector globalObjects; // 移动路径
    private Image background;
    private boolean busy = false;
    private DialogBox battleView;
    public static byte[][] mapGrid;
	public static MusicPlayer scene;
	private boolean loading;
    private int frameCounter;
	public static byte turnPhase;
	public static boolean battleEnded2 = false;
	private Image attackIcon;
	private Image coverLogo;
	private Animator attackMarker;
	private Animator commandMenu; 
	public static Image iconImage;
    public static Image bannerImage;
    public static int counter;
    public boolean active;
    private int terrainCode;
    private byte moveCost;
    private int storedValue;
    public static boolean enabled = false;

    /**
     * Returns the cost of stepping onto (row, col) and also leaves it in terrainCode and moveCost.
     * Terrain 5 and 6 cost 10, the same value used below to mark a cell as blocked.
     */
    private int getMoveCost(int row, int col) {
        terrainCode = Game.saveData.terrainAt(row, col);

        switch (terrainCode) {
            case 0:   moveCost = 1; break;
            case 1:   moveCost = 1; break;
            case 2:   moveCost = 2; break;
            case 3:   moveCost = 3; break;
            case 4:   moveCost = 1; break;
            case 5:   moveCost = 10;  break;
            case 6:   moveCost = 10; break;
            default:  moveCost = 1; break;
        }

        // When not paused, party units block the mover held in hero; when paused, enemy units
        // block enemyHero. A cell costs 10 if it lies beyond a blocking unit on the mover's row or
        // column. For example, with hero at col 2 and a unit at col 4 on that row, target col 6
        // gives 10, while col 3 keeps its terrain cost.
        if (!paused) {
            for (int i = 0; i < Game.party.length; i++) {
                if (row == Game.party[i].row && hero.row == Game.party[i].row) {
                    if (hero.col < Game.party[i].col && col > Game.party[i].col) {
                        moveCost = 10;
                        return moveCost;
                    } else if (hero.col > Game.party[i].col && col < Game.party[i].col) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (col == Game.party[i].col && hero.col == Game.party[i].col) {
                    if (hero.row < Game.party[i].row && row > Game.party[i].row) {
                        moveCost = 10;
                        return moveCost;
                    } else if (hero.row > Game.party[i].row && row < Game.party[i].row) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                // A cell occupied by a blocking unit also costs 10.
                if (row == Game.party[i].row && col == Game.party[i].col) {
                    moveCost = 10;
                    return moveCost;
                }
            }
        }else{
            for (int i = 0; i < Game.enemies.length; i++) {
                if (row == Game.enemies[i].row && enemyHero.row== Game.enemies[i].row) {
                    if (enemyHero.col < Game.enemies[i].col && col > Game.enemies[i].col) {
                        moveCost = 10;
                        return moveCost;
                    } else if (enemyHero.col > Game.enemies[i].col && col < Game.enemies[i].col) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (col == Game.enemies[i].col && enemyHero.col == Game.enemies[i].col) {
                    if (enemyHero.row < Game.enemies[i].row && row > Game.enemies[i].row) {
                        moveCost = 10;
                        return moveCost;
                    } else if (enemyHero.row > Game.enemies[i].row && row < Game.enemies[i].row) {
                        moveCost = 10;
                        return moveCost;
                    }
                }
                if (row == Game.enemies[i].row && col == Game.enemies[i].col) {
                    moveCost = 10;
                    return moveCost;
                }
            }
        }
        return moveCost;
    }

    // 寻路处理
    private Vector findPath(int dstRow, int dstCol, int srcRow, int srcCol) {

        // Greedy walk back from the source: each step moves to the neighbour with the highest
        // mapGrid value until the destination is reached. The vector fills as the recursion
        // unwinds, so its first element is the cell where the walk stopped and its last is the
        // source cell.
        Vector path = null;
        Point current = new Point((short) srcRow, (short) srcCol);

        // 当前点四周的值都为10时，把目标设为当前位置
        if (srcRow > 0 && srcCol > 0 &&
            mapGrid[srcRow][srcCol - 1] == 10 &&
            mapGrid[srcRow][srcCol + 1] == 10 &&
            mapGrid[srcRow - 1][srcCol] == 10 &&
            mapGrid[srcRow + 1][srcCol] == 10) {
            // When all four neighbours hold 10 the walk cannot go on, so the current cell is
            // treated as the destination and the recursion ends here.
            dstRow = srcRow;
            dstCol = srcCol;
        }

        // 已到达目标
        if (dstRow == srcRow && dstCol == srcCol) {
            Vector cache = new Vector();
            cache.addElement(current);
            return cache;
        }

        // 计算四个方向的评分
        byte leftScore = 0;
        byte rightScore = 0;
        byte upScore = 0;
        byte downScore = 0;

        // Neighbours outside the map keep a score of 0.
        if (srcCol > 0 && srcRow >= 0)
            leftScore = mapGrid[srcRow][srcCol - 1];
        if (srcCol < Game.saveData.getWidth() - 1 && srcRow >= 0)
            rightScore = mapGrid[srcRow][srcCol + 1];
        if (srcRow > 0 && srcCol >= 0)
            upScore = mapGrid[srcRow - 1][srcCol];
        if (srcRow < Game.saveData.getHeight() - 1 && srcCol >= 0)
            downScore = mapGrid[srcRow + 1][srcCol];

        // 找最大分值的方向递归
        int maxScore = Math.max(Math.max(leftScore, rightScore),
                                Math.max(upScore, downScore));
        // Ties go to left, then right, then up, then down. maxScore always equals one of the four
        // scores, so one branch always runs and path is never null below.
        if (maxScore == leftScore) {
            path = findPath(dstRow, dstCol, srcRow, srcCol - 1);
        } else if (maxScore == rightScore) {
            path = findPath(dstRow, dstCol, srcRow, srcCol + 1);
        } else if (maxScore == upScore) {
            path = findPath(dstRow, dstCol, srcRow - 1, srcCol);
        } else if (maxScore == downScore) {
            path = findPath(dstRow, dstCol, srcRow + 1, srcCol);
        }

        path.addElement(current);
        return path;
    }

    // 场景渲染
    public static void drawHighlight(Graphics g, int row, int col) {
    	// Tile coordinates become screen pixels by subtracting the view offset; anchor 0 is
    	// treated as TOP|LEFT.
    	g.drawImage(Game.rectImage,col * Game.TS- Game.saveData.offsetX,row * Game.TS- Game.saveData.offsetY,0);
    }
    public static void drawMarker(Graphics g, int row, int col) {
    	g.drawImage(Game.rectImage2,col * Game.TS- Game.saveData.offsetX,row * Game.TS- Game.saveData.offsetY,0);
    }



    /**
     * Removes every enemy whose roleId equals id, keeping the order of the rest.
     */
    private static void loadStage(byte id) {
    	Vector temp = new Vector();
    	for(int i = 0; i < Game.enemies.length; i++) {
    		if(Game.enemies[i].roleId != id) {
    			temp.addElement(Game.enemies[i]);
    		}
    	}
    	Game.enemies = new Hero[temp.size()];
    	for(int i = 0; i < Game.enemies.length; i++) {
    		Game.enemies[i] = (Hero) temp.elementAt(i);
    	}

	}

	private static void removeMarkersOfType(int id) {
		Vector temp = new Vector();
    	for(int i = 0; i < Game.party.length; i++) {
    		if(Game.party[i].roleId != id) {
    			temp.addElement(Game.party[i]);
    		}
    	}
    	Game.party = new Hero[temp.size()];
    	for(int i = 0; i < Game.party.length; i++) {
    		Game.party[i] = (Hero) temp.elementAt(i);
    	}
	}
	// 将视野移到光标所在格
	private  static void clearCache() {
		// Converts the cursor tile to pixels before centring the view.
		Game.saveData.centerOn(cursorCol * Game.TS, cursorRow * Game.TS);
	}
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    public static void setCursor(short row, short col) {
        cursorRow = row;
        cursorCol = col;
    }
    private byte actionStep;

    /**
     * Rebuilds mapGrid and effects for the role's move range. Every cell starts at -1,
     * floodFillRange marks the reachable ones, and each cell above -1 becomes a Point with x = row
     * and y = col. hero.direction is used as the range.
     */
    public final void showRoleMoveRange(Hero hero) {
    	for(int row=0;row<Game.saveData.getHeight();row++) {
        	for(int col=0;col<Game.saveData.getWidth();col++) {
        		mapGrid[row][col] = (byte) -1;
        	}
        }
        System.out.println("name:"+hero.name+"rangle:"+hero.direction);
        int range = hero.direction;
        floodFillRange(mapGrid, hero.row, hero.col, range, 0);

        effects.removeAllElements();
        for (int r = 0; r < Game.saveData.getHeight(); r++) {
            for (int c = 0; c < Game.saveData.getWidth(); c++) {
                if (mapGrid[r][c] > -1) {
                	Point cell;
                    cell = new Point(r, c);
                    effects.addElement(cell);
                }
            }
        }

        // Cells held by the other side are dropped: living enemies when not paused, all party
        // units when paused.
        if(!paused) {
	        for (int i = 0; i < Game.enemies.length; i++) {
	            if (!Game.enemies[i].dying) {
	                for (int j = 0; j < effects.size(); j++) {
	                    Point cell = (Point) effects.elementAt(j);
	                    if (cell.x == Game.enemies[i].row && cell.y == Game.enemies[i].col) {
	                        effects.removeElementAt(j);
	                    }
	                }
	            }
	        }
	        return;
        }
        for (int i = 0; i < Game.party.length; i++) {
            for (int j = 0; j < effects.size(); j++) {
                Point cell = (Point) effects.elementAt(j);
                if (cell.x == Game.party[i].row && cell.y == Game.party[i].col) {
                    effects.removeElementAt(j);
                }
            }
        }
    }

    /**
     * Tests whether role roleId would be hit if target mobId stood at (row, col). attackCells are
     * built around the target's current cell, so each one is shifted by (row - target.row, col -
     * target.col). For example, with the target at (5,5), pattern cell (5,7) and candidate (3,3),
     * a role at (3,5) matches. A role in state 7 never qualifies.
     */
    public final boolean canMoveTo(int row, int col, int mobId, int roleId) {
        if (findRoleById(roleId).state == 7) {
            return false;
        }
        collectTargets(findTargetById(mobId));
        for (int i = 0; i < attackCells.size(); i++) {
            Point cell = (Point) attackCells.elementAt(i);
            if (findRoleById(roleId).row ==cell.x+ row - findTargetById(mobId).row
                && findRoleById(roleId).col == cell.y+ col- findTargetById(mobId).col) {
            	return true;
            }
        }
        return false;
    }

    /**
     * True if (row, col) is in the attackCells built for enemy role mobId.
     */
    public final boolean isCellReachable(short row, short col, int mobId){
    	collectTargets(findRoleById(mobId));
        for (int i = 0; i < attackCells.size(); i++) {
            Point cell = (Point) attackCells.elementAt(i);
            if (row==cell.x&&col== cell.y) {
            	return true;
            }
        }
        return false;
    }
    /**
     * The third and fourth arguments go to findPath as the source cell, and (row, col) as the
     * destination. The mover is taken from the enemies when not paused and from the party when
     * paused.
     */
    public final void startMove(int mobId, int row, int col, int roleType, int roleId) {
        globalObjects.removeAllElements();
        globalObjects = findPath(row, col, roleType,roleId);
        if(!paused) {
        	findRoleById(mobId).startMove(roleType, roleId);
        	return;
        }
        findTargetById(mobId).startMove(roleType, roleId);
    }

    /**
     * Party members with hp at or below 0 lose their animator and are removed by roleId, which
     * also removes any other member sharing that roleId.
     */
    public static void removeDeadMarkers() {
        for (int i = 0; i < Game.party.length; i++) {
            if (Game.party[i].hp<=0) {
            	Game.party[i].animator=null;
            	removeMarkersOfType(Game.party[i].roleId);
            }
        }
    }
  	/**
  	 * Sets hero to the first living enemy with this roleId; hero is left unchanged when none
  	 * matches.
  	 */
  	public final void selectRoleById(int id) {
  		for(int i = 0; i < Game.enemies.length; i++) {  		
  	        if (Game.enemies[i].roleId == id&&!Game.enemies[i].dying) {
  	        	hero = Game.enemies[i];
  	            return;
  	        }
  	    }
  	}

    /**
     * Only units that are not dying match; returns null when none does.
     */
    public static Hero findRoleById(int id) {
        for (int i = 0; i < Game.enemies.length; i++) {
            if (Game.enemies[i].roleId == id&&!Game.enemies[i].dying) {
                return Game.enemies[i];
            }
        }
        return null;
    }
    public final void selectTargetById(int id) {
  		for(int i = 0; i < Game.party.length; i++) {  		
  	        if (Game.party[i].roleId == id&&!Game.party[i].dying) {
  	        	enemyHero = Game.party[i];
  	            return;
  	        }
  	    }
  	}

    /**
     * Same rule as findRoleById, over the party.
     */
    public static Hero findTargetById(int id) {
        for (int i = 0; i < Game.party.length; i++) {
            if (Game.party[i].roleId == id&&!Game.party[i].dying) {
                return Game.party[i];
            }
        }
        return null;
    }
   private static short objectiveId= 0;
    private static short completedObjective = -1;
    // 设置生效回合
    public static void setPendingTask(int effectPhaseNum, byte task) {
    		System.out.println("设置回合");
            completedObjective=(short)effectPhaseNum;
            hoverIndex=task;
            System.out.println("obj_huihe:"+completedObjective+"obj_taskId:"+hoverIndex);
            TaskManager.dirty = true;
 
    }


    private static byte hoverIndex = -1;
    private boolean dialogOpen;
    private boolean locked;
    private boolean awaitingTarget;

    private short pendingX;
    private short pendingY;
	private byte pendingKind;
	private short pendingCol;
	private short pendingFromY;
	private byte pendingEventId;

    /**
     * Meant to be called repeatedly. The first call opens the dialog and later calls only poll.
     * Once the box has no text, TaskManager.dirty is set and the next call can open a new dialog.
     */
    public final void showDialog(byte dialogType, byte option1, String title, String message) {
    	if(!dialogOpen) {
			battleView.showDialog(dialogType, option1, title, message,false);
			dialogOpen=true;
		}
		 if (!battleView.hasText()) {
			 TaskManager.dirty = true;
			 dialogOpen=false;
		 }
    }

    /**
     * Passing the turn limit switches to mode 12 and music track 4, but the method still goes on
     * to the enemy check. Page 5 is shown only when every enemy is dying.
     */
    public final void advanceTurn()  {
       if(objectiveId>Game.turnLimit){
	   mode = 12;
       scene.close();
       scene.play(4);
       }   
       for(int i=0;i<Game.enemies.length;i++){
        if(!Game.enemies[i].dying){
          return;
          }
       }
        scene.close();
        scene.play(4);
        showInsertPage(5);
   }
    /**
     * Same open-then-poll pattern as showDialog, ending when the box is no longer visible.
     */
    public final void showText(String text) {
    	if(!dialogOpen) {
			battleView.showMessage(text);
			dialogOpen=true;
		}
    	if(!battleView.isVisible()) {
    		dialogOpen=false;
			 TaskManager.dirty = true;
    	}
	}

    /**
     * mobId here is an array index into enemies (type 0) or party (type 1), not a roleId.
     */
    public static void moveRole(byte mobType, byte mobId, int row, int col, byte facing) {
        if (mobType == 0) {
            Game.enemies[mobId].stepAuto( row, col, facing);
        } else if (mobType == 1) {
        	Game.party[mobId].stepAuto( row, col, facing);
        }
    }
    public static void scrollMap(int x, int y) {
    	Game.saveData.centerOn(x, y);
		TaskManager.dirty = true;
    }
    /**
     * Two-phase: the first call, with awaitingTarget false, only records the position and sets
     * locked. The unit is added on a later call once awaitingTarget is true.
     */
    public final void addRoleAt(byte mobType, byte mobId, int col, int row) {
        if (!awaitingTarget) {
            pendingX = (short) col;
            pendingY = (short) row;
            locked = true;
            return;
        }
        
    		byte mobId2 = mobId;
            // col and row are swapped here and swapped back by the setPixelPos argument order, so
            // setPixelPos gets (col, row) as passed in.
            short col2 = (short) row;
            short row2 = (short) col;
        
        	byte typeTemp = mobType;
        	byte idTemp = mobId2;
            Vector holder = new Vector();
            Hero newRole = null;
                    // The stored unit object itself is used, with roleId set to mobType and typeId
                    // to mobId.
                    newRole = Game.gameData.units[idTemp];
                    newRole.roleId = typeTemp;
                    newRole.typeId = idTemp;
                    newRole.initAnimation(1);
                    newRole.setPixelPos(row2, col2);
        	for(int i = 0; i < Game.enemies.length; i++) {
        		holder.addElement(Game.enemies[i]);
        	}
        	if(newRole != null) {
        		holder.addElement(newRole);
        	}
        	Game.enemies = new Hero[holder.size()];
        	for(int i = 0; i < Game.enemies.length; i++) {
        		Game.enemies[i] = (Hero) holder.elementAt(i);
        	}
        // Enemies are kept ordered by speed after each insertion.
        Game.sortBySpeed(Game.enemies);
        awaitingTarget = false;

        TaskManager.dirty = true;

    }
    /**
     * Same two-phase pattern as addRoleAt, for the party. The template is the last
     * gameData.enemies entry whose roleId equals mobId. If none matches, the party is unchanged
     * but is still resorted and awaitingTarget is cleared.
     */
    public final void addMarkerAt(byte mobType, byte mobId, int col, int row) {
        if (!awaitingTarget) {
            pendingX = (short) col;
            pendingY = (short) row;
            locked = true;
            return;
        }
            short col2 = (short) row;
            short row2 = (short) col;
        	byte idTemp = mobId;
        	Vector holder = new Vector();
            Hero newRole = null; 
            for(int i = 0; i < Game.gameData.enemies.length; i++) {
            	if(idTemp == Game.gameData.enemies[i].roleId) {
            		newRole = new Hero(Game.gameData.enemies[i], 1);
                    newRole.roleId = idTemp;
            	}
            }
            if(newRole != null) {
            	//赋值
                newRole.kind = 0;
                newRole.initAnimation(1);
                newRole.setPixelPos(row2, col2);          		
            	for(int i = 0; i < Game.party.length; i++) {
            		holder.addElement(Game.party[i]);
            	}
            	if(newRole != null) {
            		holder.addElement(newRole);
            	}
            	Game.party = new Hero[holder.size()];
            	for(int i = 0; i < Game.party.length; i++) {
            		Game.party[i] = (Hero) holder.elementAt(i);
            	}
            }       
       
        Game.sortBySpeed(Game.party);
        awaitingTarget = false;
        TaskManager.dirty = true;

    }
    /**
     * The first call records the unit's cell and marks it dying. A later call, with awaitingTarget
     * or locked set, removes every unit with that roleId from its side.
     */
    public final void confirmRoleSelect(byte mobType, byte mobId) {
        System.out.println("roleid:" + mobId);
        if (!awaitingTarget && !locked) {
            System.out.println("roleType:" + mobType);
            pendingX = findRolePosition(mobType,mobId).x;
            pendingY = findRolePosition(mobType,mobId).y;
            locked = true;
	            if(mobType==0){
                findRoleById(mobId).dying = true;
                return;
            }
            if(mobType==1){
                findTargetById(mobId).dying = true;
                return;
            }   
        } else {
        	 if(mobType==0){
                 loadStage(mobId);
             }else if(mobType==1){
                 removeMarkersOfType(mobId);
              
             }  
         
            TaskManager.dirty = true;
            awaitingTarget = false;
        }
    }

    /**
     * x holds the row and y the column. The last unit with a matching roleId wins, and dying units
     * are not skipped here.
     */
    private static Point findRolePosition(byte mobType, byte mobId) {
    	Point xy = new Point();

        if (mobType == 0) {
            for (int i = 0; i < Game.enemies.length; i++) {
                if (Game.enemies[i].roleId == mobId) {
                    xy.x = Game.enemies[i].row;
                    xy.y = Game.enemies[i].col;
                }
            }    
            return xy;
        } else if (mobType == 1) {
            for (int i = 0; i < Game.party.length; i++) {
                if (Game.party[i].roleId == mobId) {
                    xy.x = Game.party[i].row;
                    xy.y = Game.party[i].col;
                }
            }
            return xy;
        }
        return xy;
    }
  //任务等待
    public final void requestPendingAction(int frames) {
        // Ignored while a wait is already running, so a second request cannot restart the count.
        if (!loading) {
            loading = true;
            frameCounter = frames;
            TaskManager.dirty = true;
        }
    }

    public static void startEffect() {
        Game.effectActive = true;
        Game.effectTimer = 0;
        TaskManager.dirty = true;
    }

    /**
     * Nothing is saved once turnPhase is above 12. Record 1 layout, in order: turnPhase, unit
     * count (byte), per unit rank, maxHp and maxMp (shorts), each slot state (short), coins, gold,
     * enemy count (byte), per enemy typeId and roleId (shorts), then difficultyEnabled, difficulty
     * and difficultyBonus. With 2 units, 3 slots and 1 enemy that is 32 bytes. Record 2 holds only
     * the gameOver flag.
     */
    private static void saveGame() {
        if (turnPhase > 12) {
            return;
        }
        try {
            Game.recordStore = RecordStore.openRecordStore(Game.gameTag, true);

            // === 记录1：游戏主存档数据 ===
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeByte(turnPhase);
            dos.writeByte(Game.gameData.units.length);
            for (int i = 0; i < Game.gameData.units.length; i++) {
                dos.writeShort(Game.gameData.units[i].rank);
                dos.writeShort(Game.gameData.units[i].maxHp);
                dos.writeShort(Game.gameData.units[i].maxMp);
            }
            for (int i = 0; i < Game.slotStates.length; i++) {
                dos.writeShort(Game.slotStates[i]);
            }
            dos.writeShort(Game.coins);
            dos.writeShort(Game.gold);
            // Counts are written as one byte and read back with readByte, so they must stay within
            // 0..127.
            dos.writeByte(Game.enemies.length);
            for (int i = 0; i < Game.enemies.length; i++) {
                dos.writeShort(Game.enemies[i].typeId);
                dos.writeShort(Game.enemies[i].roleId);
            }
            dos.writeBoolean(Game.difficultyEnabled);
            dos.writeByte(Game.difficulty);
            dos.writeByte(Game.difficultyBonus);

            byte[] data = baos.toByteArray();
            baos.close();

            // === 记录2：flag 数据 ===
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(baos2);
            dos2.writeBoolean(Game.gameOver);
            byte[] flagData = baos2.toByteArray();
            baos2.close();

            // In a new store the two addRecord calls, in this order, get record ids 1 and 2, which
            // setRecord and loadGame rely on.
            if (Game.recordStore.getNumRecords() != 0) {
                Game.recordStore.setRecord(1, data, 0, data.length);
                Game.recordStore.setRecord(2, flagData, 0, flagData.length);
            } else {
                Game.recordStore.addRecord(data, 0, data.length);
                Game.recordStore.addRecord(flagData, 0, flagData.length);
            }
            Game.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the store with create set, so a missing store is created and reported as having no
     * record.
     */
    private static boolean hasSaveRecord(RecordStore rs, String gameTag) {
        try {
            rs = RecordStore.openRecordStore(gameTag, true);
            if (rs.getNumRecords() == 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reads record 1 in the order saveGame wrote it.
     */
    private static void loadGame(RecordStore rs, String gameTag){
    	 try {
            rs = RecordStore.openRecordStore(gameTag, true);
            if(rs.getNumRecords() != 0) {
            	byte[] data = rs.getRecord(1);
            	
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                try {
                	turnPhase = dis.readByte();
                	System.out.println("gate:"+turnPhase);
                	System.out.println("主角配置数组长度：" + Game.gameData.units.length);
 	                // The stored unit count is skipped and the loop uses the current units.length,
 	                // so the two must match.
 	                dis.readByte();
                	System.out.println("主角配置数组长度0：" + Game.gameData.units.length);
                	for(int i=0;i<Game.gameData.units.length;i++) {
                		Game.gameData.units[i].rank= dis.readShort();
                		short hp = dis.readShort();
     	             	short mp = dis.readShort();
                		// maxHp and maxMp are assigned after applyLevelBonus and equipItem, so the
                		// stored values are the ones kept.
                		Game.gameData.units[i].applyLevelBonus();
     	             	Game.gameData.units[i].equipItem(hp);
     	              	Game.gameData.units[i].equipItem(mp);
     	            	Game.gameData.units[i].maxHp = hp;
     	            	Game.gameData.units[i].maxMp = mp;
                		System.out.println("name:"+Game.gameData.units[i].name+"mp:"+Game.gameData.units[i].mp);
                	}
                    for (int i = 0; i < Game.slotStates.length; i++) {
                        // Slot states are stored as shorts but kept as bytes.
                        Game.slotStates[i] = (byte)dis.readShort();
                    }
                   Game.coins = dis.readShort();
                   Game.gold= dis.readShort();
                   Game.enemies = new Hero[dis.readByte()];
                   for (int i = 0; i < Game.enemies.length; i++) {
                    // Enemies are the shared unit objects picked by stored typeId, with their
                    // roleId replaced.
                    Game.enemies[i] = Game.gameData.units[dis.readShort()];
                    Game.enemies[i].roleId = dis.readShort();
                    
                    Game.enemies[i].initAnimation(1);
                    }	
                   Game.difficultyEnabled = dis.readBoolean();
                   Game.difficulty = dis.readByte();
                   Game.difficultyBonus = dis.readByte();
                   Game.applyDifficulty();
                } catch (Exception e) {
                	e.printStackTrace();
                }
            	loadFlag(rs.getRecord(2));
            }else {
            	System.out.println("没有记录");
            }	
            rs.closeRecordStore();
           } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public final void setPendingAction(byte mobType, int mobId, int row, byte col) {
        pendingKind = mobType;
        pendingCol = (short) mobId;
        pendingFromY = (short) row;
        pendingEventId = col;
        TaskManager.dirty = true;
	}



    private static int deadEnemyId = -1;
    private static byte deadTaskId = 0;
    private static boolean deadEnemyPending = false;

    public static void setPendingTarget(int id, byte task) {
        deadEnemyId = id;
        deadTaskId = task;
        deadEnemyPending = true;
        TaskManager.dirty = true;
    }


    private byte nextMode;

	/**
	 * Does nothing in mode 10. If the role is found, the command menu is placed at its screen
	 * position, the current mode is saved and mode 10 is entered. Otherwise the action state is
	 * reset and the mode stays as it was.
	 */
	public final void selectRoleAt(int mobId) {
		if(mode != 10) {
		hero = findRoleById(mobId);
		nextMode = mode;
				if (hero != null) {
	            commandMenu.setX(hero.pixelX-Game.saveData.offsetX); 
	            commandMenu.setY(hero.pixelY-Game.saveData.offsetY); 
	            commandMenu.setFrame(-1);
	            nextMode = mode;
	            mode = 10;
	            return;
	        }
	        actionStep = 0;
	        busy = false;
	        mode = nextMode;
	        TaskManager.dirty = true;
		}
    }
}
