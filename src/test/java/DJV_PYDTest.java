/*
 * Drives the DJV_PYD sketch end to end: a subclass makes each draw wait for one task from a queue,
 * so the test thread runs one callable per frame on the animation thread and waits for its result.
 * Helpers built on that queue press keys, move the mouse, wait whole frames and read which text
 * the previous frame drew where. Each test starts a fresh window whose sketch path is a temporary
 * folder, steers the menus by key presses, and checks state fields, drawn texts, pixel colours or
 * the leaderboard file. The last test calls the easing functions on an instance that is never
 * started.
 */
import static org.junit.jupiter.api.Assertions.*;
import static processing.core.PConstants.*;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Runs the real sketch in a window (under Xvfb where there is no display). The sketch draws one
 * frame for each task the test hands it, so frames are counted exactly; keys go through its own
 * event queue, and the texts of the last frame are kept by position.
 */
class DJV_PYDTest {
  /**
   * The task runs before shown is replaced and the frame is drawn, so a task sees the previous
   * frame's texts and pixels.
   */
  static class Sketch extends DJV_PYD {
    final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    Map<String,String> shown = new HashMap<>();
    public void draw(){
      try {
        // With no task queued, the frame is still drawn after ten seconds.
        Runnable r = tasks.poll(10, TimeUnit.SECONDS);
        if(r!=null)r.run();
      } catch (InterruptedException e) {}
      // A new map rather than clear(), so maps already handed to the test (the wave intro list)
      // keep their contents.
      shown = new HashMap<>();
      super.draw();
    }
    /**
     * Keys are rounded "x,y" strings; a later text at the same rounded spot overwrites an earlier
     * one.
     */
    void put(Object o, float x, float y){ shown.put(round(x)+","+round(y), String.valueOf(o)); }
    public void text(String s, float x, float y){ put(s,x,y); super.text(s,x,y); }
    public void text(char c, float x, float y){ put(c,x,y); super.text(c,x,y); }
    public void text(int n, float x, float y){ put(n,x,y); super.text(n,x,y); }
  }

  @TempDir Path dir;
  Sketch s;

  @BeforeEach void start() throws Exception {
    s = new Sketch();
    // Files the sketch writes relative to its sketch path, such as leaderboard.dat, end up in the
    // per-test temporary folder.
    PApplet.runSketch(new String[]{"--sketch-path="+dir, "DJV_PYD"}, s);
    // Waits until setup has run and one frame has been drawn.
    frames(1);
  }

  @AfterEach void stop(){
    s.noLoop();
    s.getSurface().setVisible(false);
  }

  <T> T on(Callable<T> c) throws Exception {
    // Any throwable from the callable is rethrown by get() as an ExecutionException, failing the
    // test; a task not run within 20 seconds fails with a timeout.
    CompletableFuture<T> f = new CompletableFuture<>();
    s.tasks.add(() -> { try { f.complete(c.call()); } catch (Throwable e) { f.completeExceptionally(e); } });
    return f.get(20, TimeUnit.SECONDS);
  }
  /**
   * Each empty task costs exactly one frame.
   */
  void frames(int n) throws Exception { for(int i=0;i<n;i++) on(() -> null); }
  void key(int action, int code) throws Exception {
    // postEvent queues the event, so the sketch handles it through its own event queue rather than
    // inside this task.
    on(() -> { s.postEvent(new KeyEvent(null, 0, action, 0, (char)code, code)); return null; });
  }
  void press(int... codes) throws Exception {
    // Every code costs two frames, one for the press and one for the release.
    for(int c : codes){ key(KeyEvent.PRESS, c); key(KeyEvent.RELEASE, c); }
  }
  void mouse(int x) throws Exception {
    on(() -> { s.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, x, 300, LEFT, 0)); return null; });
  }
  /**
   * Returns null when nothing was drawn at exactly that rounded position.
   */
  String at(int x, int y) throws Exception { return on(() -> s.shown.get(x+","+y)); }
  /**
   * Returns the first matching entry's position as {x, y}, or null; with duplicate texts, HashMap
   * order decides which one is returned.
   */
  int[] where(Map<String,String> m, String text){
    for(Map.Entry<String,String> e : m.entrySet())
      if(e.getValue().equals(text))return Arrays.stream(e.getKey().split(",")).mapToInt(Integer::parseInt).toArray();
    return null;
  }
  // Main menu "go to menu", the number raised or lowered to n, ENTER and the transition.
  void goTo(int n) throws Exception {
    // Expects the main menu with selection 0: UP wraps it to 6, "go to menu", and ENTER opens the
    // number screen at 6. For example, goTo(8) presses UP twice and goTo(2) presses DOWN four
    // times.
    press(UP, ENTER);
    for(int i=6;i<n;i++)press(UP);
    for(int i=6;i>n;i--)press(DOWN);
    press(ENTER);
  }
  /**
   * Counts particle slots of type -1, which these tests treat as enemy shots; type 1 is a player
   * shot.
   */
  long enemyShots() throws Exception { return on(() -> Arrays.stream(s.particlet).filter(v -> v==-1).count()); }
  // Aims a player shot at enemy i where it will be drawn in the next frame.
  void hit(int i) throws Exception {
    on(() -> {
      // Enemy i drops in from -600 to 0 over 90 frames starting at t=i*45+100; t+1 targets the
      // next frame. For example, enemy 1 at t=239 gives 240-45-100=95, clamped to 90, so yoff is
      // 0.
      float yoff = s.map2(Math.min(Math.max(s.t+1-i*45-100,0),90),0,90,-600,0,4,1);
      // Enemies sit in rows of 8, 100 px apart from x=100 and 90 px apart from y=40; the +30 and
      // +55 aim inside the sprite.
      s.shoot(0, 100+(i%8)*100+30, 40+(i/8)*90+yoff+55, false);
      return null;
    });
  }

  @Test void startsOnTheMainMenu() throws Exception {
    assertEquals(1024, s.width);
    assertEquals(768, s.height);
    // Relies on the default renderer, whose native object is an AWT component inside a Frame.
    java.awt.Frame frame = (java.awt.Frame)javax.swing.SwingUtilities.getWindowAncestor((java.awt.Component)s.getSurface().getNative());
    assertEquals("Polyehdronaid", frame.getTitle());
    assertEquals(20, (int)on(() -> s.g.textFont.getSize()));
    assertEquals("first wave", on(() -> s.wavename));
    assertEquals("> load/save test", at(20,20));
    // Menu items are 22 px apart, so item 6 is at 20+6*22=152.
    assertEquals("go to menu", at(20,152));
    press(UP);
    assertEquals(6, (int)on(() -> s.menuselect));
    assertEquals("> go to menu", at(20,152));
    // DOWN wraps 6 to 0, then goes on to 1.
    press(DOWN, DOWN);
    assertEquals(1, (int)on(() -> s.menuselect));
  }

  @Test void loadSaveTest() throws Exception {
    press(ENTER);
    assertEquals(6, (int)on(() -> s.menu));
    // Three 20-byte records.
    assertEquals(60, (int)on(() -> s.ldbdata.length));
    frames(1);
    // The hex dump's byte columns are 28 px apart.
    assertEquals("70", at(300,70));
    assertEquals("DC", at(300+16*28,70));
    assertEquals("p", at(300,320));
    assertEquals("1500", at(768,320));
    assertEquals("300", at(768,360));
    assertEquals("> generate data", at(20,20));

    Path file = dir.resolve("leaderboard.dat");
    press(ENTER);
    byte[] gen = on(() -> s.ldbgener);
    // Between three and six whole records.
    assertTrue(gen.length>=60 && gen.length<=120 && gen.length%20==0, "records: "+gen.length);
    frames(1);
    assertEquals(PApplet.hex(gen[0]), at(300,570));
    assertFalse(Files.exists(file));
    // The next three items save the generated bytes, then load them into ldbdata, then leave
    // ldbgener, the file and ldbdata all equal.
    press(DOWN, ENTER);
    assertArrayEquals(gen, Files.readAllBytes(file));
    press(DOWN, ENTER);
    assertArrayEquals(gen, on(() -> s.ldbdata));
    press(DOWN, ENTER);
    byte[] all = on(() -> s.ldbgener);
    assertArrayEquals(all, Files.readAllBytes(file));
    assertArrayEquals(all, on(() -> s.ldbdata));
    press(DOWN, ENTER);
    assertEquals(0, (int)on(() -> s.menu));
  }

  @Test void waveIntroLeadsIntoTheGame() throws Exception {
    press(DOWN, DOWN, DOWN, DOWN, ENTER);
    List<Map<String,String>> intro = new ArrayList<>();
    // Each read happens in the frame after the one that filled st[2]; the loop stops when menu
    // leaves 5 or after 200 frames.
    Object[] st;
    while((int)(st = on(() -> new Object[]{s.menu, s.t, s.shown}))[0]==5 && intro.size()<200)intro.add((Map<String,String>)st[2]);
    assertEquals(List.of(4,180), List.of(st[0],st[1]));
    // intro.get(t) holds what frame t drew.
    assertEquals(180, intro.size());
    assertTrue(where(intro.get(1),"wave 1")[1]>768, "slides in from below");
    int[] title = where(intro.get(90),"wave 1");
    assertEquals(384, title[1]);
    assertTrue(Math.abs(title[0]-412)<100, "centred");
    assertTrue(where(intro.get(90),"f")[0]>300, "the wave's name is in");
    assertTrue(where(intro.get(179),"wave 1")[0]>1024, "and slides out");
    assertNull(where(intro.get(140),"0000000000"));
    // The panel's x decreases between frames 160 and 179, so it comes in from the right.
    assertTrue(where(intro.get(160),"0000000000")[0]>where(intro.get(179),"0000000000")[0], "the score panel slides in");
    frames(1);
    // Menu 4 lasts one frame before the game (menu 2) begins.
    assertEquals(2, (int)on(() -> s.menu));
  }

  @Test void playerMovesAndShoots() throws Exception {
    goTo(2);
    assertEquals(2, (int)on(() -> s.menu));
    key(KeyEvent.PRESS, ' ');
    TreeSet<Integer> shots = new TreeSet<>();
    for(int i=0;i<50;i++)shots.add(on(() -> s.lastshoot));
    key(KeyEvent.RELEASE, ' ');
    // Drops the 0 seen before the first shot; the three remaining values 15 apart mean held fire
    // shoots every 15 frames.
    shots.remove(0);
    assertEquals(List.of(shots.first(), shots.first()+15, shots.first()+30), new ArrayList<>(shots));
    assertTrue(on(() -> Arrays.stream(s.particlet).anyMatch(v -> v==1)));

    float x0 = on(() -> s.p.x);
    key(KeyEvent.PRESS, RIGHT);
    float top = 0;
    for(int i=0;i<40;i++)top = Math.max(top, on(() -> s.p.vx));
    key(KeyEvent.RELEASE, RIGHT);
    assertEquals(4, top, "the speed is capped at m");
    assertTrue(on(() -> s.p.x) > x0+100);

    on(() -> { s.p.x = 10; s.p.y = 10; s.p.vx = 0; return null; });
    // Keys stay held; after ten frames the player is pinned at the top-left corner, 0,0.
    key(KeyEvent.PRESS, 'A');
    key(KeyEvent.PRESS, 'W');
    frames(10);
    assertEquals(List.of(0f,0f), on(() -> List.of(s.p.x, s.p.y)));
  }

  @Test void enemiesDropFireAndScore() throws Exception {
    goTo(2);
    frames(1);
    // The array is not cloned because it is only read once here; hp is cloned because the game
    // changes it in place.
    int[][] type = on(() -> s.enemytype);
    int[] hp = on(() -> s.enemyhp.clone());
    assertEquals(2, type[0][0]);
    // Enemy type 2 gets 3+2/2=4 hit points.
    for(int i=0;i<32;i++)assertEquals(3+type[i/8][i%8]/2, hp[i]);
    // Slot 32 is empty, so this wave has 32 enemies, each with one shot queued.
    assertEquals(0, hp[32]);
    assertEquals(32, enemyShots());

    // A shot above y=-100 is dropped, so enemy 0 can be hit from t=120, and is more than 80 px
    // above its place until t=130.
    while(on(() -> s.t)<120);
    hit(0);
    // From 4 to 3 hit points, and the dodge state is set.
    assertEquals(List.of(3,1), on(() -> List.of(s.enemyhp[0], s.enemystate[0])), "hit, it dodges");
    on(() -> s.enemyhp[0] = 1);
    hit(0);
    assertEquals(0, (int)on(() -> s.enemyhp[0]));
    // A kill is worth 100+type*50, 200 for type 2, plus the 100 early-kill bonus.
    assertEquals(100+2*50+100, (int)on(() -> s.score));
    assertEquals("[early kill] [100]", on(() -> Arrays.toString(s.message)+" "+Arrays.toString(s.messagescore)));

    while(on(() -> s.t)<240);
    assertEquals(List.of(0f,-600f), on(() -> List.of(s.enemyyoff[1], s.enemyyoff[31])), "one after another");
    on(() -> s.enemyhp[1] = 1);
    hit(1);
    assertEquals(0, (int)on(() -> s.enemyhp[1]));
    // Assumes enemy 1 has type 1; the single message shows that no early bonus was given at t=240.
    assertEquals(300+100+1*50, (int)on(() -> s.score));
    assertEquals(1, (int)on(() -> s.message.length));

    while(on(() -> s.t)<290);
    assertEquals(0, enemyShots(), "enemy shots below the screen are gone");
  }

  @Test void easeDemo() throws Exception {
    press(UP, UP, ENTER);
    assertEquals(3, (int)on(() -> s.menu));
    frames(1);
    // Two rows of five names, 120 px apart from x=198, with the second row 400 px lower.
    for(int i=0;i<9;i++)assertEquals(s.EASENAME[i], at((i%5)*120+198, 30+(i>4?400:0)));
    assertEquals("EASE_IN_OUT", at(20,550));
    // The QUADRATIC panel at x=50: EASE_IN at 25, EASE_IN_OUT at 50, EASE_OUT at 75.
    assertEquals(s.color(255,0,0), (int)on(() -> s.get(368,83)));
    assertEquals(s.color(0,0,255), (int)on(() -> s.get(368,108)));
    assertEquals(s.color(0,255,0), (int)on(() -> s.get(368,133)));
    press(ENTER);
    assertEquals(0, (int)on(() -> s.menu));
  }

  @Test void goToMenu() throws Exception {
    press(UP, ENTER);
    assertEquals(7, (int)on(() -> s.menu));
    frames(1);
    // The number shown starts at 6 and each UP adds one.
    assertEquals("go to menu 6", at(100,100));
    press(UP, UP, UP);
    assertEquals("go to menu 9", at(100,100));
    press(ENTER);
    frames(1);
    // ENTER at 9 falls back to the main menu.
    assertEquals(0, (int)on(() -> s.menu));
    goTo(4);
    assertEquals(0, (int)on(() -> s.menu));
    goTo(3);
    assertEquals(3, (int)on(() -> s.menu));
    press(ENTER);
    goTo(6);
    frames(2);
    assertEquals(6, (int)on(() -> s.menu));
    assertEquals("leaderboard.dat", at(300,30));
  }

  @Test void enemyMovementTest() throws Exception {
    goTo(8);
    assertEquals(8, (int)on(() -> s.menu));
    frames(1);
    assertEquals("> wandering", at(20,20));
    assertEquals("enemy movement test", at(100,100));
    // The mouse at a quarter of the width sends the block sideways, at 0 up and down.
    mouse(256);
    frames(1);
    // The white block follows sin(t/30)*56 around 335 on the x axis, checked over 20 frames.
    for(int i=0;i<20;i++)assertEquals(s.color(255), (int)on(() -> s.get(PApplet.round(PApplet.sin(s.t/30f)*56+335), 335)));
    mouse(0);
    frames(1);
    for(int i=0;i<20;i++)assertEquals(s.color(255), (int)on(() -> s.get(335, PApplet.round(PApplet.sin(s.t/30f)*56+335))));
    press(DOWN);
    assertEquals(1, (int)on(() -> s.menuselect));
    press(UP, UP);
    assertEquals(2, (int)on(() -> s.menuselect));
  }

  @Test void leaderboardRecords() throws Exception {
    on(() -> { s.ldbsave(new String[]{"A","a name longer than 16","\u0100bc"}, new int[]{1,300,70000}); return null; });
    byte[] file = Files.readAllBytes(dir.resolve("leaderboard.dat"));
    assertEquals(60, file.length);
    // Names take 16 bytes, zero-padded, and scores 4 bytes little-endian: 300 is 0x12C, giving
    // 2C010000.
    assertEquals("41000000000000000000000000000000"+"01000000", hexs(file,0,20));
    assertEquals("2C010000", hexs(file,36,40));
    // 70000 is 0x11170, giving 70110100.
    assertEquals("70110100", hexs(file,56,60));
    press(ENTER);
    frames(1);
    String[] names = {"A","a name longer th","?bc"};
    String[] scores = {"1","300","70000"};
    for(int i=0;i<3;i++){
      String name = "";
      // Each name byte is drawn in its own 28 px column, padding bytes included as NUL characters.
      for(int j=0;j<16;j++)name += at(300+j*28, 320+i*20);
      assertEquals(names[i], name.replace("\0",""));
      assertEquals(scores[i], at(768, 320+i*20));
    }
    String[] parsed = s.ldbparsestring(file);
    assertEquals(3, parsed.length);
    for(int i=0;i<3;i++)assertEquals(names[i], parsed[i].replace("\0",""));
  }
  /**
   * Two uppercase hex digits per byte, from index from up to to-1.
   */
  String hexs(byte[] b, int from, int to){
    String h = "";
    for(int i=from;i<to;i++)h += PApplet.hex(b[i]);
    return h;
  }

  @Test void easing(){
    // Never started, so only the pure math methods are usable.
    DJV_PYD d = new DJV_PYD();
    for(int type=0;type<9;type++){
      for(int when=0;when<3;when++){
        assertEquals(100, d.map2(0,0,10,100,200,type,when), 0.1, "start "+type+","+when);
        assertEquals(200, d.map2(10,0,10,100,200,type,when), 0.1, "stop "+type+","+when);
      }
      assertEquals(150, d.map2(5,0,10,100,200,type,2), 0.1, "middle "+type);
    }
    // Type 4, mode 1, at the halfway point from 500 to 0 gives 500*(0.5)^5=15.625.
    assertEquals(15.625, d.map2(15,0,30,500,0,4,1), 0.01);
    // An unknown type (9) or mode (3) yields 0.
    assertEquals(0, d.map2(5,0,10,100,200,9,0));
    assertEquals(0, d.map2(5,0,10,100,200,1,3));
    assertEquals(25, d.map3(5,0,10,0,100,2,0), 0.01);
    assertEquals(75, d.map3(5,0,10,0,100,2,1), 0.01);
    // Mode 2 of map3 gives 12.5 at a quarter and 87.5 at three quarters, while mode 3 returns the
    // start value 40.
    assertEquals(12.5, d.map3(2.5f,0,10,0,100,2,2), 0.01);
    assertEquals(87.5, d.map3(7.5f,0,10,0,100,2,2), 0.01);
    assertEquals(40, d.map3(5,0,10,40,100,2,3));
  }
}
