/*
 * A Processing sketch for a vertical shooter with debug screens: draw() runs every frame and
 * branches on the menu state, keyPressed() changes that state or passes keys to the Player, and
 * keyReleased() clears them. State 4 is a one-frame transition that resets t and menuselect and
 * then jumps to togo. The game screen moves the player, advances the shared particle arrays, runs
 * the enemy grid against them and draws the score panel, with the frame counter t timing all of
 * it. Waves are read from text files by loadwave, and leaderboard.dat holds 20-byte records built
 * by strconv and shown by ldbrenderdata.
 */
import processing.core.PApplet;

public class DJV_PYD extends PApplet {

/**
 * menu picks the screen that draw() and keyPressed() handle; menuselect is the highlighted row of
 * menuopts[menu].
 */
int menuselect=0,menu=0;
float px=0,py=0,vx=0,vy=0;
/**
 * Frame counter, raised once per draw(); it drives animations, the shot cooldown and enemy
 * entrances, and is reset by state 4 and loadwave.
 */
int t=0;
/**
 * Target state for the transition state 4.
 */
int togo=0;
/**
 * Rows are indexed by the menu value, so a state without a list keeps an empty row and options()
 * draws nothing for it.
 */
String[][] menuopts = {
  {"load/save test","title screen","cutscene test","sfx test","go to game","easedemo","go to menu"},
  {},
  {},
  {"back"},
  {},
  {},
  {"generate data","write generated data","load","do all of the above","back"},
  {},
  {"wandering","hit","angry"}
};
Player p;

/**
 * Packs a name and score into one 20-byte record: 16 name bytes, cut or zero-padded, then 4 score
 * bytes, low byte first. Example: score 300 gives 300%256 = 44, then 300>>8 = 1, so the bytes are
 * 44, 1, 0, 0.
 */
byte[] strconv(String s, int score){
    byte[] sb = new byte[0];
    byte[] scoreb = new byte[0];
    sb = expand(sb,16);
    scoreb = expand(scoreb,4);
    for(int i=0;i<sb.length;i++){
        // Positions past the end of s are padded with 0; characters after the sixteenth are
        // dropped because the loop stops at sb.length.
        if(s.length()-1<i)sb[i]=0;
        else{
            sb[i] = (byte)s.charAt(i);
            // A character above 255 cannot fit in one byte, so '?' replaces the truncated cast.
            if(s.charAt(i)>255)sb[i]=(byte)'?';
        }
    }
    int scoretemp = score;
    for(int i=0;i<scoreb.length;i++){
      // Remainders 128 to 255 wrap to negative bytes here, e.g. 200 becomes -56; readers mask with
      // &255 to get them back.
      scoreb[i] = parseByte(scoretemp%256);
      println(binary(scoretemp),scoreb[i],scoretemp%256);
      scoretemp>>=8;
    }
    return concat(sb,scoreb);
}
  
/**
 * Draws the loading text first, then builds the player at (500,500) with acceleration 0.8 and top
 * speed 4, and loads wave waveno so the enemy arrays are filled before the game screen runs.
 */
public void setup(){
  background(0);
  textSize(48);
  text("LOADING...",77,77);
  noStroke();
  frameRate(60);
  surface.setTitle("Polyehdronaid");
  surface.setResizable(false);
  println(P2D);
  p = new Player(500,500,0.8f,4);
  textFont(loadFont("/fonts/MS-Gothic-20.vlw"));
  textSize(20);
  loadwave(waveno);
}

public void draw(){
  t++;
  // State 4 skips the clear so the one transition frame still shows the previous picture.
  if(menu!=4)background(0);
  switch(menu){
    case 0:
      // Cancels the increment above, so t stands still on the main menu.
      t--;
      options();
      break;
    case 2:
      // Order matters: the player moves and may spawn a shot, particles advance, enemies test hits
      // against the moved particles, and the panel is drawn last, on top.
      p.move();
      p.display();
      updateparticle();
      enemy();
      rightside(0);
      break;
    case 3:
      easedemo();
      options();
      break;
    case 4:
      // Resetting t and menuselect makes the next screen's animations start from frame 0 and its
      // list from the top row.
      t=0;menuselect=0;
      // A togo of 4 is sent to 0 instead, since landing on 4 again would repeat the transition
      // every frame.
      menu=togo;if(togo==4)menu=0;
      break;
    case 5:
      textSize(20);
      // The title rises from 500 px below during the first 50 frames (at t=0 the eased value is 0,
      // so y is height/2+500; from t=50 it is 500, so y is height/2), then slides 500 px right
      // between t=120 and t=150.
      text("wave "+waveno,(width-textWidth("wave "+waveno))/2+500-map2(max(t-120,0),0,30,500,0,QUINTIC,EASE_IN),height/2+500-map2(max(50-t,0),0,50,500,0,QUINTIC,EASE_IN));
      textSize(32);
      for(int i=0;i<wavename.length();i++){
        // Letter i starts leaving to the left 2*i frames before t=130, and in y below settles at
        // t=40+2*i, so the name arrives and leaves as a ripple; map2 does not clamp, so earlier
        // frames place letters even lower.
        float x = (width-textWidth(wavename))/2+16*i-500+map2(max(t-130+2*i,0),0,30,500,0,QUINTIC,EASE_IN);
        float y = height/2+36+500-map2(max(30-t+10+2*i,0),0,30,500,0,QUINTIC,EASE_IN);
        text(wavename.charAt(i),x,y);
      }
      // From t=150 the score panel slides in from 400 px right over 30 frames.
      if(t>150)rightside(map2(max(t-150,0),0,30,400,0,QUINTIC,EASE_OUT));
      if(t==180){
        // The transition resets t, so enemy entrance timing in the game starts from 0.
        togo=2;
        menu=4;
      }
      break;
    case 6:
      options();
      ldbrenderdata();
      break;
    case 7:
      // In this state UP and DOWN change menuselect by one with no wrap, and ENTER jumps to that
      // state number through the transition.
      text("go to menu "+menuselect,100,100);
      break;
    case 8:
      options();
      text("enemy movement test",100,100);
      emd();
      break;
    default:
      menu=0;
      break;
  }
}

public void keyPressed(){
  switch(menu){
    case 0:
      // Arrow keys move the highlight before ENTER is read, so ENTER acts on the row shown.
      optchmc();
      
      switch(keyCode){
        case ENTER:
          switch(menuselect){
            case 0://load/save test
              ldbload();
              menu=6;
              break;
            case 1://title
              break;
            case 2://cutscene test
              break;
            case 3://sfx test
              break;
            case 4:
              // Goes to the wave intro (5), which itself moves on to the game (2) after 180
              // frames.
              togo=5;
              menu=4;
              break;
            case 5://easedemo
              menu=3;
              break;
            case 6://go to menu
              menu=7;
              break;
          }
          break;
      }
      return;
    case 2:break;
    case 3:
       if(keyCode==ENTER)menu=0;
      return;
    case 6:
      optchmc();
      switch(keyCode){
        case ENTER:
          switch(menuselect){
            case 0://generate data
              // Generated bytes stay in memory and are only written by the save option.
              ldbgener = ldbgeneratedata();
              break;
            case 1://save
              saveBytes("leaderboard.dat",ldbgener);
              break;
            case 2://load 
              ldbload();
              break;
            case 3://all of the above
              // Generate, write, then reload, so ldbdata shows the file just written.
              ldbgener = ldbgeneratedata();
              saveBytes("leaderboard.dat",ldbgener);
              ldbload();
              break;
            case 4://back
              menu=0;
              break;
          }
        break;
      }
      break;
    case 7:
      switch(keyCode){
        case UP:
          // UP raises the number here, the opposite of optchmc, and nothing bounds it; a state
          // with no case in draw() falls to default and returns to 0.
          menuselect++;
          break;
        case DOWN:
          menuselect--;
          break;
        case ENTER:
          togo=menuselect;
          menu=4;
          break;
      }
      return;
    case 8:
      optchmc();
      return;
    default:
      return;
  }
  // Only states 2 and 6 reach this line, since every other case returns.
  p.setMove(keyCode,true);
}
int[] optpress = new int[0];

/**
 * Rows are 22 px apart from y=20, with "> " before the selected one.
 */
public void options(){
  fill(255);
  for(int i=0;i<menuopts[menu].length;i++){
    if(i==menuselect)text("> " + menuopts[menu][i],20,i*22+20);
    else text(menuopts[menu][i],20,i*22+20);
  }
}
/**
 * Wraps at both ends: with 7 options, UP from 0 gives 6 and DOWN from 6 gives 0.
 */
public void optchmc(){
  switch(keyCode){
    case UP:
      menuselect--;
      if(menuselect<0)menuselect=menuopts[menu].length-1;
      break;
    case DOWN:
      menuselect++;
      if(menuselect>menuopts[menu].length-1)menuselect=0;
      break;
  }
}

/**
 * Field read by Button for its height and text baseline; it is separate from the size set through
 * Processing's textSize().
 */
int textSize=15;
Button[] buttons = new Button[0];
public void mousePressed(){
  for(int i=0;i<buttons.length;i++){
    // Each hovered button gets buttonClick with its ID, which does nothing as written.
    if(buttons[i].checkHover())buttonClick(buttons[i].ID);
  }
}
public void buttonClick(String id){}
class Button{//stores information for drawing and clicking buttons
  //a width of zero sizes the button to its text
  String text,ID;
  float w,h,x,y;
  private boolean wasHovered;
  Button(String t,float _x,float _y, String _id, int _w, int _h){//constructor
    text=t;//set textual contents
    if(_w==0)w=textWidth(t); else w =_w;//set width
    if(h==0)h=textSize;      else h =_h;//set height
    h=textSize;
    x=_x;y=_y;//set coordinates
    ID=_id;//a string containing the button ID, to differentiate it from other buttons when it is clicked
  }
  /**
   * The box is 4 px wider than w so the text, inset 2 px, has a margin; a hovered button is
   * lighter (150 against 100).
   */
  public void  display(){
    if(checkHover())fill(150);
    else fill(100);
    stroke(255);rect(x,y,w+4,h);fill(255);
    text(text,x+2,y+2+textSize);
  }
  public boolean checkHover(){
    // Strict comparisons mean the edge pixels do not count as hovering.
    boolean hover = mouseX>x && mouseX<x+w && mouseY>y && mouseY<y+h;
    wasHovered=hover;
    return hover;
  }
}
/**
 * Easing kinds for map2; their values are also indexes into EASENAME, which easedemo relies on by
 * passing its loop index as the type.
 */
final int LINEAR                 = 0;
final int QUADRATIC              = 1;
final int CUBIC                  = 2;
final int QUARTIC                = 3;
final int QUINTIC                = 4;
final int SINUSOIDAL             = 5;
final int EXPONENTIAL            = 6;
final int CIRCULAR               = 7;
final int SQRT                   = 8;
final String[] EASENAME = {"LINEAR","QUADRATIC","CUBIC","QUARTIC","QUINTIC","SINUSOIDAL","EXPONENTIAL","CIRCULAR","SQRT"};

final int EASE_IN = 0;
final int EASE_OUT = 1;
final int EASE_IN_OUT = 2;

/**
 * Like Processing's map(), but eased: b is the start, c the change, t the elapsed input and d the
 * input span, fed to standard easing equations. The input is not clamped, and a type or when with
 * no branch returns 0. Example: QUINTIC EASE_OUT, value 15 of 0..30 mapped 400 to 0: t=0.5, then
 * t-1 = -0.5, whose fifth power is -0.03125, so -400*0.96875+400 = 12.5.
 */
public float map2(float value,float start1, float stop1, float start2, float stop2, int type, int when){
    float b = start2;
    float c = stop2-start2;
    float t = value-start1;
    float d = stop1-start1;
    // Exponent used only by SQRT, where 0.5 gives a square root.
    float p = 0.5f;
    switch(type){
        case LINEAR:
            return c*t/d+b;
        case QUADRATIC:
               if(when==EASE_IN) {
                   t/=d;
                   return c*(t)*t + b;
               } else if (when==EASE_OUT) {
                   t/=d;
                   return -c*t*(t-2) + b;
               } else if (when==EASE_IN_OUT) {
                   // In-out splits the span: t runs 0..2, the first half uses the in-curve over
                   // c/2 and the second half a mirrored out-curve.
                   t/=d/2;
                   if (t < 1) return ((c/2)*t*t) + b;
                   t--;
                   return -c/2 * ((t*(t-2)) - 1) + b;
               }
               break;
        case CUBIC:
               if(when==EASE_IN) {
                   t/=d;
                   return c*t*t*t + b;
               } else if (when==EASE_OUT) {
                   t/=d;
                   t--;
                   return c*(t*t*t + 1) + b;
               } else if (when==EASE_IN_OUT) {
                   t/=d/2;
                   if (t < 1) return c/2*t*t*t + b;
                   t -= 2;
                   return c/2*(t*t*t + 2) + b;
               }
               break;
        case QUARTIC:
               if(when==EASE_IN) {
                   t/=d;
                   return c*t*t*t*t + b;
               } else if (when==EASE_OUT) {
                   t/=d;
                   t--;
                   return -c * (t*t*t*t - 1) + b;
               } else if (when==EASE_IN_OUT) {
                   t/=d/2;
                   if (t < 1) return c/2*t*t*t*t + b;
                   t -= 2;
                   return -c/2 * (t*t*t*t - 2) + b;
               }
               break;
        case QUINTIC:
               if(when==EASE_IN) {
                   t/=d;
                   return c*t*t*t*t*t + b;
               } else if (when==EASE_OUT) {
                   t/=d;
                   t--;
                   return c*(t*t*t*t*t + 1) + b;
               } else if (when==EASE_IN_OUT) {
                   t/=d/2;
                   if (t < 1) return c/2*t*t*t*t*t + b;
                   t -= 2;
                   return c/2*(t*t*t*t*t + 2) + b;
               }
               break;
        case SINUSOIDAL:
               if(when==EASE_IN) {
                   return -c * cos(t/d * (HALF_PI)) + c + b;
               } else if (when==EASE_OUT) {
                   return c * sin(t/d * (HALF_PI)) + b;
               } else if (when==EASE_IN_OUT) {
                   return -c/2 * (cos(PI*t/d) - 1) + b;
               }
               break;
        case EXPONENTIAL:
               if(when==EASE_IN) {
                   return c * pow(2, 10 * (t/d - 1)) + b;
               } else if (when==EASE_OUT) {
                   return c * (-pow(2, -10 * t/d) + 1) + b;
               } else if (when==EASE_IN_OUT) {
                   t/=d/2;
                   if (t < 1) return c/2 * pow(2, 10 * (t - 1)) + b;
                   t--;
                   return c/2 * (-pow(2, -10 * t) + 2) + b;
               }
               break;
        case CIRCULAR:
               if(when==EASE_IN) {
                   t/=d;
                   return -c * (sqrt(1 - t*t) - 1) + b;
               } else if (when==EASE_OUT) {
                   t/=d;
                   t--;
                   return c * sqrt(1 - t*t) + b;
               } else if (when==EASE_IN_OUT) {
                   t/=d/2;
                   if (t < 1) return -c/2 * (sqrt(1 - t*t) - 1) + b;
                   t -= 2;
                   return c/2 * (sqrt(1 - t*t) + 1) + b;
               }
               break;
        case SQRT:
               if(when==EASE_IN) {
                   t/=d;
                   return c * pow(t, p) + b;
               } else if (when==EASE_OUT) {
                   t/=d;
                   return c * (1 - pow(1 - t, p)) + b;
               } else if (when==EASE_IN_OUT) {
                   t/=d/2;
                   if (t < 1) return c/2 * pow(t, p) + b;
                   return c/2 * (2 - pow(2-t, p)) + b;
               }
               break;
    }
    return 0;
}
/**
 * The SQRT branch of map2 with the exponent supplied as v; out starts at b, so a when with no
 * branch returns start2. Example: v=2, EASE_IN, value halfway: c*0.25+b.
 */
public float map3(float value,float start1, float stop1, float start2, float stop2, float v, int when){
	    float b = start2;
    float c = stop2-start2;
    float t = value-start1;
    float d = stop1-start1;
    float p = v;
    float out = b;
    if(when==EASE_IN) {
        t/=d;
        out = c * pow(t, p) + b;
    } else if (when==EASE_OUT) {
    	t/=d;
    	out = c * (1 - pow(1 - t, p)) + b;
    } else if (when==EASE_IN_OUT) {
    	t/=d/2;
    	if (t < 1) return c/2 * pow(t, p) + b;
    	out = c/2 * (2 - pow(2-t, p)) + b;
    }
    return out;
}
/**
 * Draws the nine easing kinds in panels 120 px apart, five to a row, the second row 400 px lower;
 * each curve is 100 bars whose height reaches the next sample so steep parts stay joined, and a
 * square moves along each at t%100.
 */
public void easedemo(){
	for(int i=0;i<9;i++){
		fill(255);
		text(EASENAME[i],(i%5)*120+198,30+PApplet.parseInt(i>4)*400);
		rect((i%5)*120+198,8+50+PApplet.parseInt(i>4)*400,104,104);
		fill(255,0,0);
		text("EASE_IN",20,500);
		for(int x=0;x<100;x++){
			rect((i%5)*120+198+x,map2(x,0,100,0,100,i,EASE_IN)+50+8+PApplet.parseInt(i>4)*400,2,2+map2(x+1,0,100,0,100,i,EASE_IN)-map2(x,0,100,0,100,i,EASE_IN));
		}
		rect((i%5)*120+198+(t%100),map2((t%100),0,100,0,100,i,EASE_IN)+50+8+PApplet.parseInt(i>4)*400,6,6);
		fill(0,255,0);
		text("EASE_OUT",20,525);
		for(int x=0;x<100;x++){
			rect((i%5)*120+198+x,map2(x,0,100,0,100,i,EASE_OUT)+50+8+PApplet.parseInt(i>4)*400,2,2+map2(x+1,0,100,0,100,i,EASE_OUT)-map2(x,0,100,0,100,i,EASE_OUT));
		}
		rect((i%5)*120+195+(t%100),map2((t%100),0,100,0,100,i,EASE_OUT)+50+5+PApplet.parseInt(i>4)*400,6,6);
		fill(0,0,255);
		text("EASE_IN_OUT",20,550);
		for(int x=0;x<100;x++){
			rect((i%5)*120+198+x,map2(x,0,100,0,100,i,EASE_IN_OUT)+50+8+PApplet.parseInt(i>4)*400,2,2+map2(x+1,0,100,0,100,i,EASE_IN_OUT)-map2(x,0,100,0,100,i,EASE_IN_OUT));
		}
		rect((i%5)*120+198+(t%100),map2((t%100),0,100,0,100,i,EASE_IN_OUT)+50+8+PApplet.parseInt(i>4)*400,6,6);
	}
}

int waveno=1;
String wavename;
public void loadwave(int which){
  t=0;
  String[] wavetemp = loadStrings("/wave/"+which+".dpw");
  wavename = wavetemp[0];
  
  for(int y=1;y<5;y++){
    for(int x=0; x<8;x++){//make row
      // Maps rows 1..4 to indexes 0..31, matching y*8+x in enemy().
      int i = y*8+x-8;
      // Subtracting 48 turns the characters '0'..'9' into 0..9.
      int th=PApplet.parseInt(wavetemp[y].charAt(x))-48;
      enemytype[y-1][x]=th;
      // th/2 is integer division, so type 0 gets 3 hp and type 5 gets 2+3 = 5.
      enemyhp[i] = round(th/2) + 3;
      enemyRANDID[i] = (PApplet.parseInt(random(0,128)));
      enemyv[i] = random(0,TWO_PI);
    }
  }
}
/**
 * Per-enemy state in parallel arrays indexed y*8+x; loadwave does not reset the clock, state or x
 * offset arrays.
 */
int[][] enemytype = new int[4][8];
float[] enemyxoff = new float[40];
float[] enemyyoff = new float[40];
float[] enemyv = new float[40];
int[] enemyclock = new int[40];
int[] enemystate = new int[40];
int[] enemyhp = new int[40];
float[] enemyRANDID = new float[40];
public void enemy(){
  for(int y=0;y<4;y++){
    for(int x=0; x<8;x++){
      int i = y*8+x;
      if(enemyhp[i]<1)continue;
      switch(enemytype[y][x]){
        case 0:fill(255,0,0);break;//red
        case 1:fill(255,127,0);break;//orange
        case 2:fill(255,255,0);break;//yellow
        case 3:fill(0,255,0);break;//green
        case 4:fill(0,255,255);break;//cyan
        case 5:fill(0,127,255);break;//blue
        default:fill(77);break;
      }
      // Enemy i starts falling at t=100+45*i and takes 90 frames to ease from -600 to 0; enemy 2
      // starts at t=190 and lands at t=280.
      enemyyoff[i] = map2(min(max(t-i*45-100,0),90),0,90,-600,0,QUINTIC,EASE_OUT);
      // The (1-state) and state factors pick one of two wobbles, so enemystate must be 0 or 1:
      // state 0 uses t/30 plus a phase of RANDID/100 with amplitude 5, state 1 uses clock*4/30
      // with amplitude 10; the wobble runs along direction enemyv, sin for x and cos for y.
      float finalx = (100+x*100+enemyxoff[i]+sin((PApplet.parseFloat(t*(1-enemystate[i])+enemyclock[i]*2*enemystate[i])/30)*(enemystate[i]+1)+enemyRANDID[i]*(1-enemystate[i])/100)*sin(enemyv[i])*5*(enemystate[i]+1));
      float finaly = (40+y*90+enemyyoff[i]+sin((PApplet.parseFloat(t*(1-enemystate[i])+enemyclock[i]*2*enemystate[i])/30)*(enemystate[i]+1)+enemyRANDID[i]*(1-enemystate[i])/100)*cos(enemyv[i])*5*(enemystate[i]+1));
      
      // When the countdown passes zero the enemy waits a new 700 to 1500 frames, turns slightly,
      // fires an enemy shot (type -1) and returns to the normal wobble; after a hit the clock is
      // 30, so a dodge lasts 30 frames and ends with a shot.
      enemyclock[i]--;
      if(enemyclock[i]<0){
        enemyclock[i]=PApplet.parseInt(random(700,1500));
        enemyv[i]+=random(-0.2f,0.2f);
        shoot(-1,finalx,finaly,false);
        enemystate[i]=0;//normal after waiting
      }
      rect(finalx,finaly,70,70);
      fill(0);text(enemyRANDID[i],finalx+30,finaly+30);
      // Hits are tested only once the enemy has begun its descent, and only against player shots
      // (type 0 or more), using each shot type's width and height.
      if(-599<enemyyoff[i])for(int ip=0;ip<particlex.length;ip++){//player particles hitting this enemy
        if(
          particlet[ip]>=0 &&
          rectRect(finalx,finaly,70,70,particlex[ip],particley[ip],particlesettings[particlet[ip]][0],particlesettings[particlet[ip]][1]))
        {
          enemyhp[i]--;
          particledestroy(ip);
          if(enemyhp[i]<1){
            // A kill scores 100 + 50*type, e.g. 250 for type 3; a kill while still above -80 in
            // the descent adds an "early kill" message worth 100 more.
            score+=100+enemytype[y][x]*50;
            if(-80>enemyyoff[i]){
              addmessage("early kill",300,0xff5ab7b8,100);
            }
            // Stops checking further shots against an enemy that has just died.
            break;
          }
          // A surviving enemy dodges for 30 frames in a random direction between HALF_PI and PI.
          enemyclock[i]=30;
          enemystate[i]=1;//dodge after hit
          enemyv[i]=random(HALF_PI,PI);
        }
      }
    }
  }
}
/**
 * Shows enemy 0's normal wobble in the middle of the screen, with its direction set by mouseX
 * across the window width mapped to 0..TWO_PI; only option 0 draws anything.
 */
public void emd(){//enemy movement demo
  
  enemyclock[0]--;
  switch(menuselect){
    case 0:
      // A new wait of 10 to 100 frames is picked only when the clock has run out and the wobble is
      // near a zero crossing.
      if(enemyclock[0]<0&&abs(sin((PApplet.parseFloat(t)/30)))<0.1f){enemyclock[0]=PApplet.parseInt(random(10,100));}
      enemyv[0] = (mouseX)/(width/TWO_PI);
      text((mouseX)/(width/TWO_PI),300,600);
      rect(sin(PApplet.parseFloat(t)/30)*sin(enemyv[0])*56+300,sin((PApplet.parseFloat(t))/30)*cos(enemyv[0])*56+300,70,70);
      break;
  }
}

byte[] ldbdata = new byte[0];
byte[] ldbgener = new byte[0];
/**
 * Record length: 16 name bytes plus 4 score bytes, as strconv writes them.
 */
int tablerowsize=20;
/**
 * Shows the file and the generated bytes as hex, 20 per row, then the file parsed as names and
 * scores.
 */
public void ldbrenderdata(){
  text("leaderboard.dat",300,30);
  // Integer division already floors, so the +1 adds a row for a partial last record; 50 bytes give
  // 3 rows, the inner test stopping at byte 49.
  for(int i=0;i<ceil(ldbdata.length/tablerowsize)+1;i++){
    for(int j=0; j<tablerowsize && i*tablerowsize+j <=ldbdata.length-1 ;j++){//make row
      text(hex(ldbdata[i*tablerowsize+j]),j*28+300,i*20+50+20);
    }
  }
    text("generated data",300,505+25);
    for(int i=0;i<ceil(ldbgener.length/tablerowsize)+1;i++){
      for(int j=0; j<tablerowsize && i*tablerowsize+j <=ldbgener.length-1 ;j++){//make row
        text(hex(ldbgener[i*tablerowsize+j]),j*28+300,i*20+50+20+500);
      }
    }
   
  text("parsed leaderoard.dat data",300,255+25);
  // Without the +1 only full records are parsed: 50 bytes give 2.
  for(int i=0;i<ceil(ldbdata.length/tablerowsize);i++){
    for(int j=0; j<tablerowsize-4 && i*tablerowsize+j <=ldbdata.length-1 ;j++){//make row
      text(PApplet.parseChar(ldbdata[i*tablerowsize+j]),j*28+300,i*20+50+20+250);
    }
    int scoretemp=0;
    // The &255 reads each signed byte as 0..255, so a stored -56 adds 200 rather than a negative
    // number.
    for(int j=0;j<4;j++){
      // The score bytes are stored low byte first, as strconv writes them.
      scoretemp|=(ldbdata[i*tablerowsize+j+16]&255)<<(8*j);
    }
    text(scoretemp,768,i*20+50+20+250);
  }
}
public void ldbload()
{
  // Replaces ldbdata with the whole file contents.
  ldbdata 	= loadBytes("leaderboard.dat");
}
public String[] ldbparsestring(byte[] ldbdatatemp)
{
  String[] togo = new String[0];
  // Reads records tablerowsize bytes long and takes the 16 name characters from each, with the top
  // bit removed.
  for(int i=0;i<ldbdatatemp.length/tablerowsize;i++)//for each record/row
  {
    // The zero padding from strconv stays in the string as char 0, so every name comes back 16
    // characters long.
    String togointogo = "";
    for(int j=0;j<tablerowsize-4;j++)
    {
      togointogo += str(PApplet.parseChar(ldbdatatemp[i*tablerowsize+j]&127));
    }
    togo = append(togo, togointogo);
  }
  return togo;
}
/**
 * namet and scoret are paired by index, so scoret must be at least as long as namet; the file is
 * overwritten with all records.
 */
public void ldbsave(String[] namet,int[] scoret)
{
  byte[] ldbdatatemp = new byte[0];
  for(int i=0;i<namet.length;i++)//for each record/row
  {
    ldbdatatemp = concat(ldbdatatemp,strconv(namet[i],scoret[i]));
  }
  
  saveBytes("leaderboard.dat",ldbdatatemp);
}
public byte[] ldbgeneratedata()
{
  byte[] togo = new byte[0];
  // The bound is drawn once, so the number of records, 3 to 6, varies from run to run. Each
  // record is 16 letters in the range 'A' to 'z', plus 4 random bytes.
  for(int i=0,n=PApplet.parseInt(random(3,7));i<n;i++){
    for(int j=0;j<16;j++){
      // The float lies in 65..<122, so the cast gives 'A' through 'y', including the six
      // characters between 'Z' and 'a'.
      togo=append(togo,(byte)random('A','z'));
    }
    for(int j=0;j<4;j++){
      // Values 128 to 254 wrap to negative bytes, which ldbrenderdata reads back with &255.
      togo=append(togo,(byte)random(0,255));
    }
  }
  return togo;
}

/**
 * Shots live in three parallel arrays that must always be removed from together at the same index
 * to stay aligned; a type of 0 or more is a player-side shot moving up, and type -k is enemy shot
 * kind k-1 moving down.
 */
float[] particlex = new float[0];
float[] particley = new float[0];
int[] particlet = new int[0];
/**
 * v is the speed in pixels per frame; the player fires type 1.
 */
int[][] particlesettings = //index corresponds to type of particle. store size and color with index.
  {//w,h,v
    {10,20,15},//player
    {8,20,8},
  };
int[] particlecolor =
  {
    color(255,0,0),
    color(255,255,0),
  };
int[][] epartsettings = //index corresponds to type of particle. store size and color with index.
  {//w,h,v
    {8,20,8},
  };
int[] epartcolor =
  {
    color(255,255,0),
  };
/**
 * Frame of the last cooled-down shot; 15 frames between shots means 4 per second at 60 fps.
 */
int lastshoot = 0;
public void shoot(int type,float x, float y, boolean cooldown){
  // Only callers that ask for the cooldown are limited; enemies pass false.
  if(cooldown){
    if(t-lastshoot<15)return;
    else lastshoot=t;
  }
  particlex=append(particlex,x);//spawn particle
  particley=append(particley,y);//
  particlet=append(particlet,type);//player or enemy particle
}
public void updateparticle(){
  for(int i=0;i<particlex.length;i++){
    int type=particlet[i];
    if(type<0){//is epart
      println(type+" ig was an epart");
      // Turns -1 into 0 for the enemy settings and colour tables.
      type = abs(type)-1;
      println(type+" ig was an epart");
      fill(epartcolor[type]);
      rect(particlex[i],particley[i],epartsettings[type][0],epartsettings[type][1]);
      // Enemy shots move down, so they are removed once they are 100 px below the screen.
      particley[i]+=epartsettings[type][2];
      if(particley[i]>height+100){//remove
        particlex=removeByIndex(particlex,i);
        particley=removeByIndex(particley,i);
        particlet=removeByIntIndex(particlet,i);
      }
    }else{
      fill(particlecolor[type]);
      rect(particlex[i],particley[i],particlesettings[type][0],particlesettings[type][1]);
      particley[i]-=particlesettings[type][2];
      if(particley[i]<-100){//remove
        particlex=removeByIndex(particlex,i);
        particley=removeByIndex(particley,i);
        particlet=removeByIntIndex(particlet,i);
      }
    }
  }
}
/**
 * Removes shot i from all three arrays at once, keeping them aligned.
 */
public void particledestroy(int i){
  particlex=removeByIndex(particlex,i);
  particley=removeByIndex(particley,i);
  particlet=removeByIntIndex(particlet,i);
}

/**
 * Player with acceleration a per frame and top speed m; move() uses last frame's velocity, clamps
 * to the window, then applies damping and input.
 */
final class Player {
  boolean isLeft;
  boolean isRight;
  boolean isUp;
  boolean isDown;
  boolean shoot;
  float x;
  float y;
  float vx = 0;
  float vy = 0;
  float a;
  float m;

  Player(int xx, int yy, float aa, float mm) {
    x=xx;y=yy;a=aa;m=mm;
  }

  public void display(){
    fill(255);
    rect(x-25,y-45,50,90);
  }

  public void move(){
    x+=vx;
    y+=vy;
    // The clamp keeps the centre inside the window; the 50x90 body still reaches 25 and 45 px past
    // it.
    if(x<0){x=0;}
    if(y<0){y=0;}
    if(x>width ){x=width;}
    if(y>height){y=height;}

    // The speed decays 10% each frame before input adds acceleration a, capped at m in the
    // direction of travel.
    vx*=0.9f;
    vy*=0.9f;
    if(isDown){
      vy = min(vy+a,m);
    }
    if(isUp){
      vy = max(vy-a,-m);
    }
    // Holding right from rest gives vx 0.8, 1.52, 2.17, 2.75, ... reaching the cap 4 on the
    // seventh frame; uncapped it would settle at 0.8/0.1 = 8.
    if(isRight){
      vx = min(vx+a,m);
    }
    if(isLeft){
      vx = max(vx-a,-m);
    }
    // Shots spawn at the centre of the global player p.
    if(shoot)shoot(1,p.x,p.y,true);
  }
  /**
   * Arrows or W, A, S, D (keyCode gives capital letters) set a direction, space sets firing; other
   * keys are ignored and b is returned in every case.
   */
  public boolean setMove(int k, boolean b)
  {
    switch(k){
      case UP   :
      case 'W'  :
        isUp    = b;return b;
      case RIGHT:
      case 'D'  :
        isRight = b;return b;
      case DOWN :
      case 'S'  :
        isDown  = b;return b;
      case LEFT :
      case 'A'  :
        isLeft  = b;return b;
      case ' '  :
        shoot   = b;return b;
    }
    return b;
  }
}
/**
 * Runs in every state, so releasing a key always stops the matching move even if the press was not
 * passed on.
 */
public void keyReleased(){p.setMove(keyCode,false);}
/**
 * Box overlap with inclusive edges, so rectangles that only touch count as a hit.
 */
public boolean rectRect(float r1x, float r1y, float r1w, float r1h, float r2x, float r2y, float r2w, float r2h){
  if (r1x+r1w >= r2x &&    // r1 right edge past r2 left
      r1x <= r2x+r2w &&    // r1 left edge past r2 right
      r1y+r1h >= r2y &&    // r1 top edge past r2 bottom
      r1y <= r2y+r2h) {    // r1 bottom edge past r2 top
    return true;
  }
  return false;
}

/**
 * Swaps the chosen item with the last and shortens, so order is not kept; the array must be
 * non-empty and the index valid.
 */
public float[] removeByIndex(float[] array, int index){
  int index2 = array.length - 1;//remove {0} from {0,1,2,3}
  float old = array[index];//0
  array[index] = array[index2];//array[0]=array[3]={3,1,2,3}
  array[index2] = old;//array[3]={3,1,2,0}
  array=shorten(array);//array={3,1,2}
  return array;
}
public int[] removeByIntIndex(int[] array, int index){
  int index2 = array.length - 1;//remove {0} from {0,1,2,3}
  int old = array[index];//0
  array[index] = array[index2];//array[0]=array[3]={3,1,2,3}
  array[index2] = old;//array[3]={3,1,2,0}
  array=shorten(array);//array={3,1,2}
  return array;
}
public String[] removeByStringIndex(String[] array, int index){
  int index2 = array.length - 1;//remove {0} from {0,1,2,3}
  String old = array[index];//0
  array[index] = array[index2];//array[0]=array[3]={3,1,2,3}
  array[index2] = old;//array[3]={3,1,2,0}
  array=shorten(array);//array={3,1,2}
  return array;
}
/**
 * Shown zero-padded to 10 digits by rightside.
 */
int score=0;
/**
 * Draws the score box and the message list, 29 px per message; each bar is split into a text part
 * and a part sized to the score text.
 */
public void rightside(float xoff){//draw normal rightside manager
  strokeWeight(4);
  stroke(255);
  fill(0,0,50);
  rect(width-225+xoff,3,256,42,6);
  fill(255);
  textSize(32);
  text(nf(score,10),width-215+xoff,38);
  textSize(20);
  strokeWeight(4);
  textSize(20);
  for(int i=0;i<message.length;i++){
    fill(messagecolor[i]);
    // After a message expires the list eases up: the offset 29+2*(lastmsgdel-t) starts at 29 and
    // drops 2 px a frame, so a removal at t=100 gives 9 at t=110 and 0 from t=115.
    rect(width-214+xoff,56+29*i+max(0,29+lastmsgdel*2-t*2),191-textWidth(str(messagescore[i])),24,6);
    rect(width-17-textWidth(str(messagescore[i]))+xoff,56+29*i+max(0,29+lastmsgdel*2-t*2),6+textWidth(str(messagescore[i])),24,6);
    fill(255);
    text(message[i],width-210+xoff,56+20+29*i+max(0,29+lastmsgdel*2-t*2));
    text(messagescore[i],width-textWidth(str(messagescore[i]))-15+xoff,56+20+29*i+max(0,29+lastmsgdel*2-t*2));
    // Lifespans count frames in which the panel is drawn.
    messagetime[i]--;
    if(messagetime[i]<0){
      message=removeByStringIndex(message,i);
      messagetime=removeByIntIndex(messagetime,i);
      messagecolor=removeByIntIndex(messagecolor,i);
      messagescore=removeByIntIndex(messagescore,i);
      lastmsgdel=t;
    }
  }
  textSize(20);
  noStroke();
}
String[] message = new String[0];
int[] messagetime = new int[0];
int[] messagecolor = new int[0];
int[] messagescore = new int[0];
int lastmsgdel=0;
/**
 * Adds one message across four parallel arrays; its score is added at once, lfspan is in frames
 * and col is an ARGB int.
 */
public void addmessage(String msg, int lfspan, int col, int addscore){
  message=append(message,msg);
  messagetime=append(messagetime,lfspan);
  messagecolor=append(messagecolor,col);
  score+=addscore;
  messagescore=append(messagescore,addscore);
}
  /**
   * Processing needs size() in settings() when run outside its editor; the layout assumes
   * 1024x768.
   */
  public void settings() {  size(1024, 768); }
  /**
   * Starts the sketch by class name, adding any command-line arguments.
   */
  static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "DJV_PYD" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
