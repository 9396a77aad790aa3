/*
 * Short-lived visual effects drawn over a Scene. Each effect uses its type to pick one of four
 * drawing styles and reads what that style needs from data. Every style enlarges a picture while
 * fading it out, counting frames of 50 ms from startTime. update reports an effect as finished
 * after eight such frames (400 ms); until then it moves x and y by velocity and acceleration.
 */
package app.widget;

import android.graphics.Matrix;

import battle.Tile;
import battle.Unit;
import data.Building;
import game2.GameState;
import kairo.android.scene.Animation;
import kairo.android.scene.Scene;
import kairo.android.ui.Canvas;
import kairo.android.ui.Frame;

public final class Effect {
	public Scene target;
	public int type;
	public float x;
	public float y;
	public float velocityX;
	private float velocityY;
	private float accelerationX;
	private float accelerationY;
	/**
	 * Both times are set at creation. startTime drives the frame count used for fading and for the
	 * 8-frame end, and lastUpdate gives update its time step.
	 */
	private long lastUpdate;
	public long startTime;	
	/**
	 * The payload depends on type. Type 0 takes an Object[] holding a Frame and a float[] with the
	 * size at [0], [1] and the source region at [2]..[5]. Type 2 takes the attacking Unit, and
	 * type 3 takes an int[] of column, row, building index and floor index. Type 1 reads nothing
	 * from it.
	 */
	public Object data;
	
	private long lifeTime;

	public Effect(Scene target, int type, float x, float y, Animation source, Object data) {
		super();
		this.target = target;
		this.type = type;
		this.x = x;
		this.y = y;
		this.startTime = this.lastUpdate = System.currentTimeMillis();
		this.data = data;
		// lifeTime takes the source animation's duration only when a source is given; otherwise it
		// stays 0.
		if (source != null) this.lifeTime = source.getDuration();
	}

	public void draw(Canvas graphicsContext){
		float s = target.getScale()/100.0f;	// 画面の拡大率

		// The cast binds before the division, so the elapsed milliseconds are cast and then
		// divided as integers: 449 ms gives frame 8.
		int time = (int)(System.currentTimeMillis()-startTime)/50;	// 50msを1フレームとした経過フレーム数

			if (type == 0) {			
				// 指定フレームを拡大しながらフェードアウト
				Object[] dat = (Object[])data;
				Frame spr = (Frame)dat[0];
				float[] psize = (float[])dat[1];
				
				// Opacity starts at 160 and drops by 18 per frame: frame 8 gives 16, and frame 9
				// would give -2, which skips drawing. alpha_rev is the complementary weight passed
				// to setBlend.
				int alpha = 160 - 18*time;
				int alpha_rev = 255-alpha;
				if(alpha > 0){
					// The picture grows 2.5 units per frame, and shifting px and py left and up by
					// half of that keeps its center still. For example, frame 4 adds 10*s to the
					// width and moves px by 5*s.
					float f = time*2.5f;
					float px = x*s+target.getOriginX()-f*s/2;
					float py = y*s+target.getOriginY()-f*s/2;
					float w = psize[0]*s+f*s;
					float h = psize[1]*s+f*s;

					// Blending goes back to the (0, 255, 0) setting right after the draw, as every
					// style does.
					graphicsContext.setBlend(1, alpha, alpha_rev);
					// The float source region is rounded to the nearest int for non-negative
					// values by adding 0.5 before truncating.
					graphicsContext.drawRegion(spr, px,py, w,h, (int)(psize[2]+0.5f), (int)(psize[3]+0.5f), (int)(psize[4]+0.5f), (int)(psize[5]+0.5f));
					graphicsContext.setBlend(0,255,0);
				}
			} else if(type == 1){
				// 演出用画像のフレームを拡大しながらフェードアウト
				GameState gs = GameState.getInstance();
				// Frame 1 of animation 4 supplies the image index in ff[1], the source region in
				// ff[2]..ff[5] and a draw offset in ff[6], ff[7]. ff[4] and ff[5] also serve as
				// the drawn size.
				int[] ff = gs.effectSprites.animations[4].getFrame(1, 0);
				
				// Opacity starts at 180 and loses 20 per frame, so it is still 20 at frame 8.
				int alpha = 180-20*time;
				int alpha_rev = 255-alpha;

				if(alpha > 0){
					float px1 = (x+ff[6])*s+target.getOriginX();
					float py1 = (y+ff[7])*s+target.getOriginY();
					float w1 = ff[4]*s;
					float h1 = ff[5]*s;

					// 中心を保ったまま拡大
					float f = time*3;
					px1 -= f*s/2;
					py1 -= f*s/2;
					w1+=f*s;
					h1+=f*s;
					
					graphicsContext.setBlend(1, alpha, alpha_rev);
					graphicsContext.drawRegion(gs.effectSprites.images[ff[1]], px1,py1, w1,h1, ff[2], ff[3], ff[4], ff[5]);
					graphicsContext.setBlend(0,255,0);
				}
			} else if(type == 2){
				// 攻撃元ユニットのモーションを拡大しながらフェードアウト
				GameState gs = GameState.getInstance();
				Unit attacker = (Unit)data;

				if (!attacker.isAlive() ||
					gs.units.indexOf(attacker) == -1) return;	// 攻撃元が死亡、または一覧から外れた場合は描画しない

				// 種別1のモーションを探す
				int[] mot = null;
				// Only the first cooldown2 rows of costTable are searched, and the first row whose
				// entry 0 is 1 is used. mot[3] selects the spriteInfo row, and mot[5], mot[6] give
				// the position handed to drawUnit with mot[3] and mot[4].
				if (attacker.cooldown2 > 0) {
					for (int i=0; i<attacker.cooldown2; i++) {
						if (attacker.costTable[i][0] == 1) {
							mot = attacker.costTable[i];
							break;
						}
					}
				}
				if (mot == null) return;
				
				// Opacity is 128 minus 15 per frame: 8 at frame 8, and negative from frame 9.
				int alpha = 128-15*time;
				if(alpha > 0){
					if (attacker.getSprite() == null) {
						return;
					}	
					
					final float ZLEVEL = 2;
					final float ZOOM = 0.3f;
					// The matrix and the draw-hidden flag are saved here and put back in finally,
					// so they are restored even if drawUnit throws.
					Matrix prevStat = graphicsContext.getMatrix();
					boolean prevDrawHidden = graphicsContext.isDrawHidden();
					try {
						float zoomScale = gs.camera.zoom / 100.0f;
						
						Matrix mat = new Matrix();
						// bodyWidth defaults to 22 and is replaced by the first matching rule: 16
						// when spriteInfo column 3 is 1; otherwise 12 when column 2 is 50, 14 when
						// it is 17, 10 for sprites 25 and 76, and 16 for sprite 66. Half of
						// bodyWidth lifts the pivot above the unit's position.
						float bodyWidth = 22.0f;
						int gSize = GameState.spriteInfo[mot[3]][2];
						int shadowWidth = GameState.spriteInfo[mot[3]][3];
						if (shadowWidth == 1) bodyWidth = 16.0f;
						else {
							if (gSize == 50) {
								bodyWidth = 12.0f;
							} else if (gSize == 17) {
								bodyWidth = 14.0f;
							} else if (mot[3]==25 || mot[3]==76) {
								bodyWidth = 10.0f;
							} else if (mot[3]==66) {
								bodyWidth = 16.0f;
							}
						}
						float pivotX = target.getOriginX()+mot[5]*s;
						float pivotY = target.getOriginY()+(mot[6]-bodyWidth/2.0f)*s;
						// The transforms apply in order. First, game coordinates go to the screen
						// via s and the scene origin. Next comes a zoom about the pivot that
						// starts at 2 and grows by 0.3 per frame (3.2 at frame 4), then the camera
						// zoom about the origin. Last is a downward shift of 24*(1-zoomScale)*s,
						// e.g. 4.8*s at camera zoom 80.
						mat.postScale(s, s);	// 座標系−＞絶対座標系            
						mat.postTranslate(target.getOriginX(), target.getOriginY());
						mat.postScale(time*ZOOM+ZLEVEL, time*ZOOM+ZLEVEL, pivotX, pivotY);
						mat.postScale(zoomScale, zoomScale, target.getOriginX(), target.getOriginY());
						mat.postTranslate(0.0f, 24*(1.0f-zoomScale)*s);
						graphicsContext.setMatrix(mat);
						
						graphicsContext.setBlend(1, alpha, 255-alpha);
						graphicsContext.setDrawHidden(true);	// 隠す属性のチップも描画
						gs.drawUnit(graphicsContext, mot[5], mot[6], mot[3], mot[4], attacker);
						graphicsContext.setBlend(0,255,0);
					} finally {
						graphicsContext.setDrawHidden(prevDrawHidden);
						graphicsContext.setMatrix(prevStat);
					}
				}
				
			} else if (this.type == 3) {
				// 建物を拡大しながらフェードアウト
				GameState gs = GameState.getInstance();
		    	// The tile at that column and row on the given floor supplies the height by which
		    	// the building is lifted.
		    	int[] params = (int[])this.data;
		        int mX = params[0];
		        int mY = params[1];
		        int matID = params[2];
		        Building mat = gs.buildings[matID];

		        Tile cell = gs.stages[0].floors[params[3]].objects[mY][mX];
		        
		        int baseX = GameState.tileScreenX(mX, mY)+gs.camera.getOffsetX();
		        int baseY = GameState.tileScreenY(mX, mY)+gs.camera.getOffsetY();
		        
		        // 建物の中心を拡大の基準点とする
		        int cX = baseX;
		        int cY = baseY;
		        // This is the building's center in game coordinates: tiles step 22 across and 11
		        // down, and integer division truncates. So a building 2 wide and 1 high gives
		        // centerX = baseX + 11 and centerY = baseY + 6 - height.
		        int centerX = cX + 22 + (-(mat.width-1)+(mat.height-1))*22/2;
		        int centerY = cY + 11 + (-(mat.width-1)-(mat.height-1))*11/2 - cell.getHeight();
		        
				int alpha = 128-15*time;
				if(alpha > 0){
					Matrix prevStat = graphicsContext.getMatrix();
					boolean prevDrawHidden = graphicsContext.isDrawHidden();
					try {
						// The building grows by 5% per frame about its center, reaching 1.4 times
						// at frame 8. The pivot is converted to screen coordinates and truncated
						// to whole pixels before the camera zoom is applied, as in type 2.
						final float ZOOM = time*0.05f;
						final float zoomScale = gs.camera.zoom / 100.0f;

						Matrix mat2 = new Matrix();
						mat2.postScale(s, s);	// 座標系−＞絶対座標系            
						mat2.postTranslate(target.getOriginX(), target.getOriginY());
						mat2.postScale(1+ZOOM, 1+ZOOM, (int)(centerX*s)+target.getOriginX(), (int)(centerY*s)+target.getOriginY());
						mat2.postScale(zoomScale, zoomScale, target.getOriginX(), target.getOriginY());
						mat2.postTranslate(0.0f, 24*(1.0f-zoomScale)*s);
						graphicsContext.setMatrix(mat2);
						
						graphicsContext.setBlend(1, alpha, 255-alpha);
						graphicsContext.setDrawHidden(true);	// 隠す属性のチップも描画
						gs.drawBuilding(graphicsContext, mat, baseX, baseY-cell.getHeight(), false, false);
						// The marker is lifted by the building's heightOffset, not by the tile
						// height used for the building itself.
						gs.marker.draw(graphicsContext, baseX, baseY-mat.heightOffset, 0, 0);
						graphicsContext.setBlend(0,255,0);
					} finally {
						graphicsContext.setDrawHidden(prevDrawHidden);
						graphicsContext.setMatrix(prevStat);
					}
				}
		    }
	}
	
	public boolean update() {
		// Returns true once 8 frames of 50 ms have passed; until then it integrates motion and
		// returns false.
		if ((int)(System.currentTimeMillis()-startTime)/50 >= 8) return true;	// 8フレーム過ぎた時終了
		
		double vX = this.velocityX;
		double vY = this.velocityY;
		// Elapsed seconds since the last call, so motion does not depend on how often update runs.
		// Position moves with the old velocity before acceleration is added.
		double time = (System.currentTimeMillis()-this.lastUpdate)/1000.0;
		
		x += vX * time;
		y += vY * time;
		vX += this.accelerationX * time;
		vY += this.accelerationY * time;
		// When acceleration flips the sign of the x velocity, the velocity is set to 0, so the
		// effect stops instead of reversing.
		if ((vX >= 0 && this.velocityX < 0) || (this.velocityX >= 0 && vX < 0)) vX = 0;
		if ((vY >= 0 && this.velocityY < 0) || (this.velocityY >= 0 && vY < 0)) vX = 0;
		this.velocityX = (float)vX;
		this.velocityY = (float)vY;
		
		this.lastUpdate = System.currentTimeMillis();

		return false;
	}
}
