package app.sales;

class EmptyStub {
}
