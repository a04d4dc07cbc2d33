// 2048 on a 4x4 board, played with the arrow keys; reports to the app through "Android"
var board = [], score = 0;

function addTile() {
	var free = [];
	for (var i = 0; i < 16; i++)
		if (!board[i]) free.push(i);
	if (free.length)
		board[free[Math.floor(Math.random() * free.length)]] = Math.random() < 0.9 ? 2 : 4;
}

function draw() {
	var html = '';
	for (var r = 0; r < 4; r++) {
		html += '<div class="row">';
		for (var c = 0; c < 4; c++) {
			var v = board[r * 4 + c];
			html += '<span class="tile ' + (v ? (v > 2048 ? 'big' : 't' + v) : '') + '">' + (v || '') + '</span>';
		}
		html += '</div>';
	}
	document.getElementById('board').innerHTML = html;
	document.getElementById('score').innerHTML = '分数: ' + score;
}

// the k-th line of cells, in the order the tiles slide: 37 left, 38 up, 39 right, 40 down
function cell(key, k, j) {
	switch (key) {
	case 37: return k * 4 + j;
	case 39: return k * 4 + 3 - j;
	case 38: return j * 4 + k;
	default: return (3 - j) * 4 + k;
	}
}

function canMove() {
	for (var i = 0; i < 16; i++) {
		if (!board[i] || (i % 4 < 3 && board[i] == board[i + 1]) || (i < 12 && board[i] == board[i + 4]))
			return true;
	}
	return false;
}

function move(key) {
	var moved = false, gained = 0;
	for (var k = 0; k < 4; k++) {
		var tiles = [], line = [];
		for (var j = 0; j < 4; j++)
			if (board[cell(key, k, j)]) tiles.push(board[cell(key, k, j)]);
		for (j = 0; j < tiles.length; j++) {
			if (tiles[j] == tiles[j + 1]) {
				line.push(tiles[j] * 2);
				gained += tiles[j] * 2;
				j++;
			}
			else
				line.push(tiles[j]);
		}
		for (j = 0; j < 4; j++) {
			var v = line[j] || 0;
			if (board[cell(key, k, j)] != v) moved = true;
			board[cell(key, k, j)] = v;
		}
	}
	if (!moved) return;
	score += gained;
	addTile();
	draw();
	if (gained) Android.setScore(String(score));
	if (!canMove()) {
		document.getElementById('message').innerHTML = '游戏结束，按OK键重新开始';
		Android.restart('游戏结束');
	}
}

document.onkeydown = function (e) {
	e = e || window.event;
	if (e.keyCode >= 37 && e.keyCode <= 40) {
		move(e.keyCode);
		return false;
	}
};

for (var i = 0; i < 16; i++) board.push(0);
addTile();
addTile();
draw();
