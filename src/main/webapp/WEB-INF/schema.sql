-- Tables of the site database that the fulfillers and the printers' test handlers use.
-- Each column is named after the model field that reads it (m_strShipToCity -> ShipToCity).
CREATE TABLE IF NOT EXISTS PrintProducts (
	ProductID INT PRIMARY KEY,
	PrintFulfiller VARCHAR(20),
	ProductCategory VARCHAR(20),
	ProductCode VARCHAR(100),
	RenderFormat VARCHAR(10),
	PrintWidth REAL,
	PrintHeight REAL,
	MinResolution INT
);
CREATE TABLE IF NOT EXISTS Partners (
	PartnerCode VARCHAR(20) PRIMARY KEY,
	PartnerName VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS PartnerProperties (
	PartnerCode VARCHAR(20),
	Name VARCHAR(100),
	PropertyValue VARCHAR(1000),
	PRIMARY KEY (PartnerCode, Name)
);
CREATE TABLE IF NOT EXISTS Users (
	UserID INT PRIMARY KEY,
	PartnerCode VARCHAR(20),
	PartnerUserID VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS ImageSiteUsers (
	PartnerUserID VARCHAR(100) PRIMARY KEY,
	EmailAddress VARCHAR(200) NOT NULL DEFAULT '',
	ShipToFirstName VARCHAR(100),
	ShipToLastName VARCHAR(100),
	ShipToAddress1 VARCHAR(200),
	ShipToAddress2 VARCHAR(200) NOT NULL DEFAULT '',
	ShipToCity VARCHAR(100),
	ShipToState VARCHAR(50),
	ShipToZip VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS Albums (
	AlbumID VARCHAR(40) PRIMARY KEY,
	UserID VARCHAR(20),
	ProductID INT,
	PrintOptions INT DEFAULT 0,
	SlipCase INT DEFAULT 0,
	Lamination INT DEFAULT 0,
	CoverColor VARCHAR(50),
	CoverType VARCHAR(50),
	Description VARCHAR(1000)
);
CREATE TABLE IF NOT EXISTS AlbumPages (
	AlbumID VARCHAR(40),
	PageNum INT,
	PrintPageID VARCHAR(40),
	PRIMARY KEY (AlbumID, PageNum)
);
CREATE TABLE IF NOT EXISTS PrintPages (
	PrintPageID VARCHAR(40) PRIMARY KEY,
	RefID VARCHAR(40),
	PageNum INT,
	LayoutXML CLOB
);
CREATE TABLE IF NOT EXISTS Orders (
	OrderID VARCHAR(40) PRIMARY KEY,
	Status INT DEFAULT 0,
	Partner VARCHAR(20),
	PartnerOrderId VARCHAR(100),
	FulfillerOrderId VARCHAR(100),
	ShippingMethod VARCHAR(50),
	ShippingCost100 INT DEFAULT 0,
	ShippingWeight INT DEFAULT 0,
	Comments VARCHAR(1000),
	EmailAddress VARCHAR(200),
	PhoneNumber VARCHAR(50),
	ShipToFirstName VARCHAR(100),
	ShipToMiddleName VARCHAR(100),
	ShipToLastName VARCHAR(100),
	ShipToCompany VARCHAR(200),
	ShipToAddress1 VARCHAR(200),
	ShipToAddress2 VARCHAR(200),
	ShipToCity VARCHAR(100),
	ShipToState VARCHAR(50),
	ShipToZip VARCHAR(20),
	ShipToCountry VARCHAR(50)
);
CREATE TABLE IF NOT EXISTS OrderItems (
	OrderItemID VARCHAR(40) PRIMARY KEY,
	OrderID VARCHAR(40),
	ProductID INT,
	Quantity INT DEFAULT 1,
	Status INT DEFAULT 0,
	AlbumId VARCHAR(40),
	PrintPageId VARCHAR(40),
	FrameSessionId VARCHAR(40),
	PartnerOrderItemId VARCHAR(100),
	FulfillerOrderId VARCHAR(100),
	FulfillerPrinter VARCHAR(40),
	TrackingNumber VARCHAR(100),
	Shipper VARCHAR(40)
);
CREATE TABLE IF NOT EXISTS OrderItemStatus (
	OrderItemID VARCHAR(40),
	Status INT,
	UpdateTime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS SqOrders (
	OrderID INT PRIMARY KEY,
	OrderIDString VARCHAR(200),
	PrintDate TIMESTAMP,
	BindDate TIMESTAMP,
	ShipDate TIMESTAMP,
	TrackingNumber VARCHAR(100),
	Shipper VARCHAR(40)
);
