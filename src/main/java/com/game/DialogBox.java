/*
 * Shows two overlays: a centred notice set by showMessage and a bottom dialogue panel with
 * portrait and paged text set by showDialog. update reads Battle.lastKeyCode to close the notice
 * or turn a page, and tick turns pages on a countdown while scrolling is set. paint draws both,
 * widening or sliding them in first, and shows text only once opened is true or animation is off.
 * drawFrame builds every box from a rounded fill and tiled border images.
 */
package com.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
  /** 大头像 */
  private Image head;

  /** 对话框边框 */
  private Image[] borders;

  /** 当前说话人 */
  private String speaker = "";

  /** 是否有文本 */
  private boolean hasText;

  /** 文本缓冲区 */
  private StringBuffer textBuffer;

  /** 页数 */
  private int pageCount;

  /** 边框 */
  private int margin = 15;

  /** 未使用 */
  private int unusedHeight = 0;

  /** 弹窗高度 */
  private int boxHeight;

  /** 行间距 */
  private int lineSpacing;

  /** 每页文本行数 */
  private byte linesPerPage;

  /** 消息行 */
  private String[] lines;

  /** 当前页索引 */
  private int pageIndex = 0;

  /** 计时器 */
  private int counter;

  /** 是否正在滚动（自动翻页） */
  private boolean scrolling;

  /** 提示信息 */
  private String message;

  /** 是否显示提示 */
  private boolean visible;

  /** 自动翻页计时 */
  private int timer = 25;

  /** 是否显示进入动画。 */
  private boolean animate = true;

  /** 进入动画是否完成 */
  private boolean opened;

  /** 弹窗当前高度 */
  private int boxSize = 15;

  /** 动画步数 */
  private short slideStep = 0;

  /** 滑入动画的x坐标 */
  private int slideX = Game.canvasWidth;

  public DialogBox(Battle context)
  {
    loadImages();
  }

  /**
   * 加载对话框图片和行高
   */
  private void loadImages()
  {
    // drawFrame draws borders[0] at the four corners and tiles borders[1] along the edges, so both
    // must load before the first paint.
    borders = new Image[2];

    for (int i = 0; i < borders.length; i++)
    {
      borders[i] = UiGraphics.loadImage("/uisp/k" + i + ".png");
    }
    
    lineSpacing = UiGraphics.fontHeight;
  }

  /**
   * 显示提示信息
   */
  public final void showMessage(String message)
  {
    this.message = message;
    visible = true;

    if (animate)
    {
      opened = false;
      boxSize = 55;
      slideStep = 0;
    }
  }

  /**
   * 显示对话
   */
  public final void showDialog(byte type, int portrait, String sender, String message, boolean animate)
  {
    scrolling = false;
    
    textBuffer = new StringBuffer(message.length());

    linesPerPage = 2;
    
    // 角色名字
    speaker = sender;
    // The speaker name and a full-width colon become part of the wrapped text, so they take up the
    // start of the first line.
    textBuffer.append(speaker + "： ");
    
    // 消息内容
    textBuffer.append(message);

    // Type 0 and type 1 load portraits from different folders and type 2 clears it; type 1 with
    // portrait 100, or any other type, keeps the previous head.
    if (type == 0)
    {
    	head = UiGraphics.loadImage("/head/h_" + portrait + ".png");
    }
    else if (type == 1 && portrait != 100)
    {
    	head = UiGraphics.loadImage("/head/npc_" + portrait + ".png");
    }
    // 是否用系统信息
    else if (type == 2)
    {
    	head = null;
    }
    
    // 计算多行消息
    if (textBuffer != null)
    {
      // The wrap width leaves room for both margins, one wide character and 60 more pixels: a
      // 240-pixel canvas, 15-pixel margin and 12-pixel glyph give 138.
      int maxWidth = Game.canvasWidth - margin * 2 - UiGraphics.font.stringWidth("哈") - 60;
      lines = UiGraphics.wrapText(textBuffer.toString(), maxWidth);
    }
    
    // 计算行间距
    lineSpacing = UiGraphics.fontHeight;
    if (lineSpacing < 20)
    {
      lineSpacing = 20;
    }
    
    boxHeight = 48;

    // 计算翻页数
    int lineCount = lines.length;
    byte step = linesPerPage;
    // Ceiling of lines over two: 5 lines give (5-1)/2+1 = 3 pages, and 4 lines give 2.
    pageCount = lineCount % step == 0 ? (lineCount - lineCount % step) / step : (lineCount - lineCount % step) / step + 1;

    hasText = true;
    
    // It is the animate field, not the parameter of the same name, that decides whether the
    // slide-in restarts from the right edge.
    if (this.animate)
    {
      opened = false;
      boxSize = 15;
      slideStep = 0;
      slideX = Game.canvasWidth;
    }
  }

  /**
   * 是否显示提示
   */
  public final boolean isVisible()
  {
    return visible;
  }

  /**
   * 是否有文本
   */
  public final boolean hasText()
  {
    return hasText;
  }

  /**
   * 隐藏文本
   */
  private void reset()
  {
    speaker = null;
    head = null;
    textBuffer = null;
    hasText = false;
    pageIndex = 0;
    scrolling = false;
    counter = 0;

    System.gc();
  }
  
  public final void update()
  {
    // Select (-5) or key 5 closes the notice, but only after its animation has finished or when
    // animation is off; the key code is not cleared here, so the same press also reaches the
    // dialogue check below.
    if (visible && (Battle.lastKeyCode == -5 || Battle.lastKeyCode == Canvas.KEY_NUM5) && (opened || !animate))
    {
    	System.out.println("isShowComment:" + visible);
    	visible = false;
    }
    
    // 如果有文本
    if (hasText)
    {
      // 如果按下确定键或数字键5
      if ((Battle.lastKeyCode == -5 || Battle.lastKeyCode == Canvas.KEY_NUM5) && (opened || !animate))
      {
        // 如果剩一页，hide
        if (pageCount <= 1)
        {
          reset();
        }
        // 如果剩多页，翻页
        else
        {
          pageIndex++;
        }

        // pageCount counts the pages still to show, so it drops on every accepted press; at 1 or
        // less the press closes the dialogue instead of turning the page.
        pageCount--;
      }
      
      Battle.lastKeyCode = 0;
    }
  }

  /**
   * 自动翻页计时
   */
  public final void tick()
  {
    if (hasText && scrolling)
    {
      timer--;

      if (timer == 0)
      {
        if (pageCount <= 1)
        {
          reset();
        }
        else
        {
          pageIndex++;
        }

        pageCount--;

        timer = 25;
      }
    }
  }

  public final void paint(Graphics g)
  {
	g.setFont(Game.smallFont);
	
    if (visible)
    {
      int lineHeight = UiGraphics.fontHeight;
      String[] centeredLines = UiGraphics.wrapText(message, Game.canvasWidth - 60);

      int posX = 20;
      int posY = (Game.canvasHeight - boxSize) >> 1;

      int boxH = 40 + lineHeight * centeredLines.length;

      if (animate)
      {
        boxSize = boxH;

        int boxWidth = 40 + slideStep * 40;

        posX = (Game.canvasWidth - boxWidth) >> 1;

        drawFrame(g, posX, posY, boxWidth, boxH);

        slideStep++;

        // Once the width reaches canvasWidth - 20 the notice counts as opened, and slideStep is
        // pinned so later frames redraw at that width; on a 240 canvas it is pinned at 5, giving
        // width 240.
        if (boxWidth >= Game.canvasWidth - 20)
        {
          opened = true;
          slideStep = (short)((Game.canvasWidth - 2 * 20) / 40);
        }
      }
      else
      {
        posX = 20;
        posY = (Game.canvasHeight - boxH) >> 1;
        drawFrame(g, posX, posY, 20, boxSize);
      }
      
      if (opened || !animate)
      {
        for (int i = 0; i < centeredLines.length; i++)
        {
          g.setColor(0xffffff);
          
          g.setFont(Game.smallFont);
          
          // message
          g.drawString(centeredLines[i], posX + 2 * 11, posY + i * lineHeight + 15, 0);
        }
      }
    }
    
    if (hasText)
    {
      int x = 0;
      int y = Game.canvasHeight - boxHeight - 18;
      int boxWidth = Game.canvasWidth;
      
      if (animate)
      {
        boxSize = boxHeight + 18;

        if (!opened)
        {
          drawFrame(g, slideX, y + (boxHeight + 18) / 2 - boxSize / 2, boxWidth, boxSize);
          
          slideStep++;
        }

        // slideX eases in as slideStep grows: on a 240 canvas, steps 1 to 4 give 163, 92, 27 and
        // -32, and the last value clamps to 0 and marks the panel opened.
        slideX = Game.canvasWidth - slideStep * (80 - slideStep * 3);

        if (slideX <= 0)
        {
          slideX = 0;
          opened = true;

          drawFrame(g, 0, y + (boxHeight + 18) / 2 - boxSize / 2, boxWidth, boxSize);
        }
      }
      else
      {
        drawFrame(g, x, y + (boxHeight + 18) / 2 - boxSize / 2, boxWidth, boxSize);
      }
      
      // 绘制头像
      if (head != null)
      {
        if (opened || !animate)
        {
          UiGraphics.drawImage(g, head, Game.canvasWidth, Game.canvasHeight - 6, Graphics.RIGHT | Graphics.BOTTOM);
        }
      }
      
      // 绘制多页文本，注意只绘制linesPerPage行
      g.setColor(0xffffff);
      if (opened || !animate)
      {
        for (int i = 0; i < linesPerPage; i++)
        {
          if (i + pageIndex * linesPerPage < lines.length)
          {
            g.setColor(0xffffff);
            
            g.setFont(Game.smallFont);
            
            // 绘制文本
            g.drawString(lines[i + pageIndex * linesPerPage], margin, y + lineSpacing * (i + 1) - 10, 0x14);
          }
        }
      }
    }
  }

  /**
   * Each edge and corner is drawn by drawRegion with a Sprite transform value: 0 none, 3 rotate
   * 180, 6 rotate 270, 4 mirror rotate 270, 1 mirror rotate 180, 2 mirror.
   */
  public final void drawFrame(Graphics g, int startX, int startY, int width, int height) {

    //border
    g.setColor(0x43, 0x2f, 0x2f);
    g.fillRoundRect(startX, startY, width, height, 3, 3);
    

    // Tile counts round down, so any remainder shorter than one tile stays as plain fill; width
    // 100 with 8-pixel tiles draws 12 tiles covering 96.
    for (int i = 0; i < (width / (borders[1].getWidth())); i++) {
      g.drawRegion(borders[1], 0, 0, borders[1].getWidth(), borders[1].getHeight(), 0, startX
         + (borders[1].getWidth()) * i, startY, 0x14);
    }
    

    for (int i = 0; i < (width / (borders[1].getWidth())); i++) {
      g.drawRegion(borders[1], 0, 0, borders[1].getWidth(), borders[1].getHeight(), 3, startX
         + (borders[1].getWidth()) * i, startY + height - (borders[0].getHeight()),
         0x14);
    }

    for (int i = 0; i < (height / (borders[1].getWidth())); i++) {
      g.drawRegion(borders[1], 0, 0, borders[1].getWidth(), borders[1].getHeight(), 6, startX,
         startY + (borders[1].getWidth()) * i, 0x14);
    }
    

    for (int i = 0; i < (height / (borders[1].getWidth())); i++) {
      g.drawRegion(borders[1], 0, 0, borders[1].getWidth(), borders[1].getHeight(), 4, startX
         + width - 5, startY + (borders[1].getWidth()) * i, 0x14);
    }
    

    g.drawRegion(borders[0], 0, 0, borders[0].getWidth(), borders[0].getHeight(), 0, startX,
       startY, 0x14);


    g.drawRegion(borders[0], 0, 0, borders[0].getWidth(), borders[0].getHeight(), 1, startX,
       startY + height - (borders[0].getHeight()), 0x14);
    

    // The right-hand corners use anchor 0x18, TOP | RIGHT, so they sit inside the frame's right
    // edge at startX + width; the others use 0x14, TOP | LEFT.
    g.drawRegion(borders[0], 0, 0, borders[0].getWidth(), borders[0].getHeight(), 2, startX
       + width, startY, 0x18);
    

    g.drawRegion(borders[0], 0, 0, borders[0].getWidth(), borders[0].getHeight(), 3, startX
       + width, startY + height - (borders[0].getHeight()), 0x18);
  }
}
