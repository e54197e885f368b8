// Animated sprite drawn from a BitmapFont sheet
public final class SpriteAnimator {
	public BitmapFont sheet;
	public int posX, posY, offsetY;
	public int animId, frame, tick, speed, facing;
	public boolean finished = false, looping = false;
	public static int currentDelay;

	// Construct from a BitmapFont sprite sheet
	public SpriteAnimator(BitmapFont sheet) {
		this.sheet = sheet;
		speed = 1;
		facing = 1;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final void setAnimation(int id) {
		if (id != animId) {
			tick = 0;
			frame = 0;
			finished = false;
		}
		animId = id;
	}

	// Advance animation timing
	private void advance() {
		try {
			// Each animData pattern entry is 5 bytes, and byte 1 of the current entry is the frame
			// delay; a delay of 0 keeps the current frame.
			currentDelay = sheet.animData[(sheet.animStart[animId] + frame) * 5 + 1];
			if (currentDelay == 0) {
				return;
			}
			tick += speed;
			// With delay 4 and speed 2, the frame advances every second call.
			if (tick >= currentDelay) {
				tick = 0;
				frame++;
				// Wrapping to frame 0 also sets finished, which ends drawing unless looping is
				// set.
				if (frame >= sheet.animLengths[animId]) {
					frame = 0;
					finished = true;
				}
			}
		} catch (Exception ex) {
			// ignore
		}
	}

	// Draw current animation frame
	public final void draw(int scrollX, int scrollY, int extra, boolean doAdvance) {
		if (doAdvance) {
			advance();
		}
		if (looping || !finished) {
			// Multiplying by facing mirrors the position only: with facing -1 and posX 30, drawX
			// is -30 - scrollX.
			int drawX = facing * posX - scrollX;
			int drawY = (posY + offsetY) - scrollY;
			sheet.drawAnimFrame(SudokuCanvas.screenGraphics, animId, frame, drawX, drawY);
		}
	}
}
