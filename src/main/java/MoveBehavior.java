/**
 * Moves its target sprite step by step towards a target pos.
 */
public class MoveBehavior extends LayoutConstraint {

	/**
	 * Type 17 registers this as a move behavior; the constructor starts it from the sprite's
	 * current pos.
	 */
	public MoveBehavior(Sprite sprite){
		super(sprite, 17);

		setConstraint(4, 9);
		setConstraint(3, 5);

		if(target.getConstraintX() == this){
			this.lowerBound = target.pos[0];
			this.upperBound = target.pos[0];
		}else{
			this.lowerBound = target.pos[1];
			this.upperBound = target.pos[1];
		}

		// Positions are kept in fixed point so that steps smaller than one pixel accumulate.
		fixedPos[0] = GameView.toFixed(target.pos[0]);
		fixedPos[1] = GameView.toFixed(target.pos[1]);

		intPos[0] = target.pos[0];
		intPos[1] = target.pos[1];
	}

	private int[] stepOffset = new int[2];
	private int[] direction = new int[2];

	//	saved pos in fixed data type
	private int[] fixedPos = new int[2];

	//	saved pos in int data type
	private int[] intPos = new int[2];

	private int[] targetFixed = new int[2];
	private int[] targetInt = new int[2];

	private int speed;

	public final void update() {
		// a blocked behavior does nothing
		if(runState == 9) return;

		//	if pos was changed from outside we have to update our values
		if(target.pos[0] != intPos[0] || target.pos[1] != intPos[1]){
			fixedPos[0] = GameView.toFixed(target.pos[0]);
			fixedPos[1] = GameView.toFixed(target.pos[1]);
			//	recalculate all connected values
			recomputeDirection();
		}

		boolean completed = false;

		// movements towards a target end once it is reached
		if(edgeMode == 9){
			//	we check the distance to the target
			int distance = GameView.vectorLength(GameView.subtractVectors(fixedPos, targetFixed));
			//	if the distance is less than one step the target is reached
			if(distance < speed){
				//	manual settings
				fixedPos[0] = targetFixed[0];
				fixedPos[1] = targetFixed[1];
				//	set offsets to zero because we reached the target
				stepOffset[0] = 0;
				stepOffset[1] = 0;
				//	completion
				completed = true;
			}
		}

		//	update fixed pos
		fixedPos[0] += stepOffset[0];
		fixedPos[1] += stepOffset[1];

		//	update integer pos
		this.intPos[0] = GameView.fixedToIntRound(fixedPos[0]);
		this.intPos[1] = GameView.fixedToIntRound(fixedPos[1]);

		// if the movement is over or the target ist reached
		if(!completed && edgeMode == 9 && intPos[0] == targetInt[0] && intPos[1] == targetInt[1]){
			completed = true;
		}

		//	update it
		target.pos[0] = intPos[0];
		target.pos[1] = intPos[1];

		// Completion sets constraint 2 to 9 and calls notifyStopped(9), leaving the behavior blocked.
		if(completed){
			setConstraint(2, 9);
			notifyStopped(9);
		}
	}

	public boolean setConstraint(int type, int value) {
		switch(type){
			// Type 3 takes the speed in whole pixels per update; type 10220220 takes it already in
			// fixed point.
			case 3:
				speed = GameView.toFixed(value);
				int[] sV = {speed, speed};
				this.stepOffset = GameView.mulComponents(direction, sV);
			return true;
			// Targets are given in fixed point; setting one resets that axis from the sprite
			// pos and recomputes the direction.
			case 10220212:
				fixedPos[0] = GameView.toFixed(target.pos[0]);
				targetFixed[0] = value;
				targetInt[0] = GameView.fixedToIntRound(value);
				recomputeDirection();
			return true;
			case 10220213:
				fixedPos[1] = GameView.toFixed(target.pos[1]);
				targetFixed[1] = value;
				targetInt[1] = GameView.fixedToIntRound(value);
				recomputeDirection();
			return true;
			case 10220220:
				speed = value;
				int[] sV2 = {speed, speed};
				this.stepOffset = GameView.mulComponents(direction, sV2);
			return true;
		}
		return super.setConstraint(type, value);
	}

	public int getConstraint(int type) {
		switch(type){
			case 3:
			return GameView.fixedToInt(speed);
			case 10220220:
			return speed;
			case 2011021:
			return stepOffset[0];
			case 2011022:
			return stepOffset[1];
			case 10220212:
			return targetFixed[0];
			case 10220213:
			return targetFixed[1];
		}
		return super.getConstraint(type);
	}

	/**
	 * Recalculates the move direction towards the target and the step offset per update.
	 */
	private void recomputeDirection() {
		this.direction = GameView.normalizeDirection(fixedPos, targetFixed);
		int[] sV = {speed, speed};
		this.stepOffset = GameView.mulComponents(direction, sV);
	}
}
